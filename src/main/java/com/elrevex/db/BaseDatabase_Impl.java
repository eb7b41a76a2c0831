/*
 * Builds and checks the SQLite schema for a store of courses, levels, chapters, lessons, videos
 * and quizzes, and hands out lazily created data-access objects over it. createOpenHelper wraps a
 * delegate in a RoomOpenHelper. On a fresh file, createAllTables lays down nine tables plus a
 * bookkeeping table; on every open, onOpen turns on foreign keys and starts change tracking; after
 * migrations, onValidateSchema compares each on-disk table against the expected layout.
 * createInvalidationTracker names the same nine tables so writes can notify observers. Each DAO
 * accessor caches one instance per field, and all of them lock on this database.
 */
package com.elreVex.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Concrete subclass of BaseDatabase that supplies the open helper, the change tracker and one
 * accessor for each DAO the base class declares.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BaseDatabase_Impl extends BaseDatabase {
  // Each DAO field is volatile so that the unlocked first read in an accessor sees a fully
  // constructed object published by another thread under the lock. A field stays null until its
  // accessor is first called and is never reset afterwards.
  private volatile QuestionDao questionDao;

  private volatile CourseDao courseDao;

  private volatile LessonDao lessonDao;

  private volatile AnswerDao answerDao;

  private volatile LevelDao levelDao;

  private volatile OfflineVideoDao offlineVideoDao;

  private volatile VideoDao videoDao;

  // The returned helper opens nothing by itself; the delegate hooks below run only when a
  // connection is first requested from it.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 6 is the schema version. If the file on disk records an older number, migrations from the
    // configuration run. The stored identity hash must match one of the two hashes passed at the
    // end, or opening fails.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(6) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // offline_videos.uuid refers to videos.id, and the unique index on uuid allows at most one
        // offline row per video. With NO ACTION and foreign keys on, deleting a video that still
        // has an offline row fails at the end of the statement.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `offline_videos` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT NOT NULL, FOREIGN KEY(`uuid`) REFERENCES `videos`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // Every table also gets a unique index on its key column. onValidateSchema lists these
        // indices as well, so dropping one in a migration makes validation fail.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_offline_videos_id` ON `offline_videos` (`id`)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_offline_videos_uuid` ON `offline_videos` (`uuid`)");
        // Courses have no foreign key and sit at the top of the chain courses, levels, chapters,
        // lessons. description is the only nullable column.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `courses` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `ordering` INTEGER NOT NULL, `has_quiz` INTEGER NOT NULL, `description` TEXT, `word_count` INTEGER NOT NULL, `grammar_count` INTEGER NOT NULL, `video_count` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `access_type` TEXT NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_courses_id` ON `courses` (`id`)");
        // Each level must name an existing course. The non-unique course_id index serves lookups
        // by course and the foreign-key check when a course row is deleted.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `levels` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `course_id` TEXT NOT NULL, `ordering` INTEGER NOT NULL, `has_quiz` INTEGER NOT NULL, `notes` TEXT, `description` TEXT, `extra_description` TEXT, `word_count` INTEGER NOT NULL, `grammar_count` INTEGER NOT NULL, `video_count` INTEGER NOT NULL, `duration` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`course_id`) REFERENCES `courses`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_levels_id` ON `levels` (`id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_levels_course_id` ON `levels` (`course_id`)");
        // Chapters hang off levels in the same way levels hang off courses, through a NOT NULL
        // text key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `chapters` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `level_id` TEXT NOT NULL, `ordering` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`level_id`) REFERENCES `levels`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_chapters_id` ON `chapters` (`id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_chapters_level_id` ON `chapters` (`level_id`)");
        // Lessons reference chapters. description may be null, while access_type is required here
        // just as it is for courses.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `lessons` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT, `chapter_id` TEXT NOT NULL, `access_type` TEXT NOT NULL, `ordering` INTEGER NOT NULL, `has_quiz` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`chapter_id`) REFERENCES `chapters`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_lessons_id` ON `lessons` (`id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_lessons_chapter_id` ON `lessons` (`chapter_id`)");
        // videoable_id and videoable_type are a type-plus-id pair with no foreign key, so SQLite
        // does not check that the owning row exists.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `videos` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `videoable_id` TEXT NOT NULL, `videoable_type` TEXT NOT NULL, `ordering` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `is_downloaded` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_videos_id` ON `videos` (`id`)");
        // questions.video_id and answers.question_id below carry no foreign key either, so the
        // database does not reject rows whose video or question is absent. These ids are INTEGER
        // keys without AUTOINCREMENT.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `questions` (`id` INTEGER NOT NULL, `text` TEXT NOT NULL, `video_id` TEXT NOT NULL, `type` TEXT NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_questions_id` ON `questions` (`id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `answers` (`id` INTEGER NOT NULL, `text` TEXT NOT NULL, `question_id` INTEGER NOT NULL, `is_correct` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_answers_id` ON `answers` (`id`)");
        // With AUTOINCREMENT, SQLite assigns ids and does not reuse ones from deleted rows.
        // syncable_type together with syncable_id names the row an entry is about.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `sync` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `syncable_id` TEXT NOT NULL, `syncable_type` TEXT NOT NULL, `status` TEXT NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sync_id` ON `sync` (`id`)");
        // room_master_table holds library bookkeeping rather than app data. Row 42 keeps the
        // identity hash that later opens compare against.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE overwrites row 42 instead of failing on the duplicate key if this runs
        // again against an existing bookkeeping table.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9bfbd9839bff7c8224c3281a60bc7a3a')");
      }

      // Runs during a destructive fallback, and the app tables are then recreated by
      // createAllTables. IF EXISTS keeps a partly built file from raising errors for tables that
      // were never created.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `offline_videos`");
        _db.execSQL("DROP TABLE IF EXISTS `courses`");
        _db.execSQL("DROP TABLE IF EXISTS `levels`");
        _db.execSQL("DROP TABLE IF EXISTS `chapters`");
        _db.execSQL("DROP TABLE IF EXISTS `lessons`");
        _db.execSQL("DROP TABLE IF EXISTS `videos`");
        _db.execSQL("DROP TABLE IF EXISTS `questions`");
        _db.execSQL("DROP TABLE IF EXISTS `answers`");
        _db.execSQL("DROP TABLE IF EXISTS `sync`");
        // mCallbacks is null when none were registered. Otherwise each callback is told after the
        // drop that the data is gone.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs only right after a new file has been created; it adds no schema work and only
      // forwards to registered callbacks.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored first so that the base class has it during the steps that
        // follow.
        mDatabase = _db;
        // SQLite leaves foreign-key enforcement off by default, and the setting is per connection.
        // It is therefore switched on at every open; without it, none of the references declared
        // above are checked.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up change tracking on this connection for the tables listed in
        // createInvalidationTracker.
        internalInitInvalidationTracker(_db);
        // Callbacks run last, so they see a connection with foreign keys on and tracking in place.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // No work is done before migrations for this schema.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
        // Removes any full-text-search sync triggers after migrations have run; none of the tables
        // created here is a full-text table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Checks tables in a fixed order and returns on the first mismatch, so the message names
      // only that table. A true result means all nine matched.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Column arguments are name, declared type, not-null flag, primary-key position (1 for the
        // single key column, 0 for the rest), default value and a source flag.
        final HashMap<String, TableInfo.Column> _columnsOfflineVideos = new HashMap<String, TableInfo.Column>(2);
        _columnsOfflineVideos.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsOfflineVideos.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOfflineVideos = new HashSet<TableInfo.ForeignKey>(1);
        // Mirrors the reference in createAllTables: uuid maps to videos.id, with NO ACTION on both
        // update and delete.
        _foreignKeysOfflineVideos.add(new TableInfo.ForeignKey("videos", "NO ACTION", "NO ACTION", Arrays.asList("uuid"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesOfflineVideos = new HashSet<TableInfo.Index>(2);
        _indicesOfflineVideos.add(new TableInfo.Index("index_offline_videos_id", true, Arrays.asList("id")));
        _indicesOfflineVideos.add(new TableInfo.Index("index_offline_videos_uuid", true, Arrays.asList("uuid")));
        final TableInfo _infoOfflineVideos = new TableInfo("offline_videos", _columnsOfflineVideos, _foreignKeysOfflineVideos, _indicesOfflineVideos);
        // Reads the live columns, foreign keys and indices for the table, so the expected layout
        // must agree exactly with what createAllTables or a migration produced.
        final TableInfo _existingOfflineVideos = TableInfo.read(_db, "offline_videos");
        // For example, if a migration left offline_videos without index_offline_videos_uuid, the
        // index sets differ and equals is false. The result then carries both descriptions so the
        // difference can be read off.
        if (! _infoOfflineVideos.equals(_existingOfflineVideos)) {
          return new RoomOpenHelper.ValidationResult(false, "offline_videos(com.elreVex.db.OfflineVideo).\n"
                  + " Expected:\n" + _infoOfflineVideos + "\n"
                  + " Found:\n" + _existingOfflineVideos);
        }
        // Ten columns are expected. description alone has notNull false, matching its nullable
        // TEXT declaration, and the empty foreign-key set only matches a table with no references.
        final HashMap<String, TableInfo.Column> _columnsCourses = new HashMap<String, TableInfo.Column>(10);
        _columnsCourses.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsCourses.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsCourses.put("ordering", new TableInfo.Column("ordering", "INTEGER", true, 0, null, 1));
        _columnsCourses.put("has_quiz", new TableInfo.Column("has_quiz", "INTEGER", true, 0, null, 1));
        _columnsCourses.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
        _columnsCourses.put("word_count", new TableInfo.Column("word_count", "INTEGER", true, 0, null, 1));
        _columnsCourses.put("grammar_count", new TableInfo.Column("grammar_count", "INTEGER", true, 0, null, 1));
        _columnsCourses.put("video_count", new TableInfo.Column("video_count", "INTEGER", true, 0, null, 1));
        _columnsCourses.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
        _columnsCourses.put("access_type", new TableInfo.Column("access_type", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCourses = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCourses = new HashSet<TableInfo.Index>(1);
        _indicesCourses.add(new TableInfo.Index("index_courses_id", true, Arrays.asList("id")));
        final TableInfo _infoCourses = new TableInfo("courses", _columnsCourses, _foreignKeysCourses, _indicesCourses);
        final TableInfo _existingCourses = TableInfo.read(_db, "courses");
        // A column added on disk but not listed here also counts as a mismatch, because the whole
        // column map is compared.
        if (! _infoCourses.equals(_existingCourses)) {
          return new RoomOpenHelper.ValidationResult(false, "courses(com.elreVex.db.Course).\n"
                  + " Expected:\n" + _infoCourses + "\n"
                  + " Found:\n" + _existingCourses);
        }
        final HashMap<String, TableInfo.Column> _columnsLevels = new HashMap<String, TableInfo.Column>(12);
        _columnsLevels.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsLevels.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsLevels.put("course_id", new TableInfo.Column("course_id", "TEXT", true, 0, null, 1));
        _columnsLevels.put("ordering", new TableInfo.Column("ordering", "INTEGER", true, 0, null, 1));
        _columnsLevels.put("has_quiz", new TableInfo.Column("has_quiz", "INTEGER", true, 0, null, 1));
        _columnsLevels.put("notes", new TableInfo.Column("notes", "TEXT", false, 0, null, 1));
        _columnsLevels.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
        _columnsLevels.put("extra_description", new TableInfo.Column("extra_description", "TEXT", false, 0, null, 1));
        _columnsLevels.put("word_count", new TableInfo.Column("word_count", "INTEGER", true, 0, null, 1));
        _columnsLevels.put("grammar_count", new TableInfo.Column("grammar_count", "INTEGER", true, 0, null, 1));
        _columnsLevels.put("video_count", new TableInfo.Column("video_count", "INTEGER", true, 0, null, 1));
        _columnsLevels.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLevels = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysLevels.add(new TableInfo.ForeignKey("courses", "NO ACTION", "NO ACTION", Arrays.asList("course_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesLevels = new HashSet<TableInfo.Index>(2);
        _indicesLevels.add(new TableInfo.Index("index_levels_id", true, Arrays.asList("id")));
        // The course_id index is not unique because many levels share a course. Changing this flag
        // without changing the CREATE statement would fail validation.
        _indicesLevels.add(new TableInfo.Index("index_levels_course_id", false, Arrays.asList("course_id")));
        final TableInfo _infoLevels = new TableInfo("levels", _columnsLevels, _foreignKeysLevels, _indicesLevels);
        final TableInfo _existingLevels = TableInfo.read(_db, "levels");
        if (! _infoLevels.equals(_existingLevels)) {
          return new RoomOpenHelper.ValidationResult(false, "levels(com.elreVex.db.Level).\n"
                  + " Expected:\n" + _infoLevels + "\n"
                  + " Found:\n" + _existingLevels);
        }
        // Four columns are expected, with level_id tied to levels.id and indexed non-uniquely,
        // exactly as declared in createAllTables.
        final HashMap<String, TableInfo.Column> _columnsChapters = new HashMap<String, TableInfo.Column>(4);
        _columnsChapters.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsChapters.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsChapters.put("level_id", new TableInfo.Column("level_id", "TEXT", true, 0, null, 1));
        _columnsChapters.put("ordering", new TableInfo.Column("ordering", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChapters = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysChapters.add(new TableInfo.ForeignKey("levels", "NO ACTION", "NO ACTION", Arrays.asList("level_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesChapters = new HashSet<TableInfo.Index>(2);
        _indicesChapters.add(new TableInfo.Index("index_chapters_id", true, Arrays.asList("id")));
        _indicesChapters.add(new TableInfo.Index("index_chapters_level_id", false, Arrays.asList("level_id")));
        final TableInfo _infoChapters = new TableInfo("chapters", _columnsChapters, _foreignKeysChapters, _indicesChapters);
        final TableInfo _existingChapters = TableInfo.read(_db, "chapters");
        if (! _infoChapters.equals(_existingChapters)) {
          return new RoomOpenHelper.ValidationResult(false, "chapters(com.elreVex.db.Chapter).\n"
                  + " Expected:\n" + _infoChapters + "\n"
                  + " Found:\n" + _existingChapters);
        }
        // description is the only nullable lesson column. chapter_id must match both the foreign
        // key and its non-unique index.
        final HashMap<String, TableInfo.Column> _columnsLessons = new HashMap<String, TableInfo.Column>(7);
        _columnsLessons.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsLessons.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsLessons.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
        _columnsLessons.put("chapter_id", new TableInfo.Column("chapter_id", "TEXT", true, 0, null, 1));
        _columnsLessons.put("access_type", new TableInfo.Column("access_type", "TEXT", true, 0, null, 1));
        _columnsLessons.put("ordering", new TableInfo.Column("ordering", "INTEGER", true, 0, null, 1));
        _columnsLessons.put("has_quiz", new TableInfo.Column("has_quiz", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLessons = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysLessons.add(new TableInfo.ForeignKey("chapters", "NO ACTION", "NO ACTION", Arrays.asList("chapter_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesLessons = new HashSet<TableInfo.Index>(2);
        _indicesLessons.add(new TableInfo.Index("index_lessons_id", true, Arrays.asList("id")));
        _indicesLessons.add(new TableInfo.Index("index_lessons_chapter_id", false, Arrays.asList("chapter_id")));
        final TableInfo _infoLessons = new TableInfo("lessons", _columnsLessons, _foreignKeysLessons, _indicesLessons);
        final TableInfo _existingLessons = TableInfo.read(_db, "lessons");
        if (! _infoLessons.equals(_existingLessons)) {
          return new RoomOpenHelper.ValidationResult(false, "lessons(com.elreVex.db.Lesson).\n"
                  + " Expected:\n" + _infoLessons + "\n"
                  + " Found:\n" + _existingLessons);
        }
        // is_downloaded must be NOT NULL on disk too, so a migration that adds it without a
        // default and NOT NULL yields a mismatch here.
        final HashMap<String, TableInfo.Column> _columnsVideos = new HashMap<String, TableInfo.Column>(7);
        _columnsVideos.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsVideos.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsVideos.put("videoable_id", new TableInfo.Column("videoable_id", "TEXT", true, 0, null, 1));
        _columnsVideos.put("videoable_type", new TableInfo.Column("videoable_type", "TEXT", true, 0, null, 1));
        _columnsVideos.put("ordering", new TableInfo.Column("ordering", "INTEGER", true, 0, null, 1));
        _columnsVideos.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
        _columnsVideos.put("is_downloaded", new TableInfo.Column("is_downloaded", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVideos = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVideos = new HashSet<TableInfo.Index>(1);
        _indicesVideos.add(new TableInfo.Index("index_videos_id", true, Arrays.asList("id")));
        final TableInfo _infoVideos = new TableInfo("videos", _columnsVideos, _foreignKeysVideos, _indicesVideos);
        final TableInfo _existingVideos = TableInfo.read(_db, "videos");
        if (! _infoVideos.equals(_existingVideos)) {
          return new RoomOpenHelper.ValidationResult(false, "videos(com.elreVex.db.Video).\n"
                  + " Expected:\n" + _infoVideos + "\n"
                  + " Found:\n" + _existingVideos);
        }
        // id has type INTEGER and key position 1. No foreign key is expected, so a migration that
        // adds one to video_id would fail this check.
        final HashMap<String, TableInfo.Column> _columnsQuestions = new HashMap<String, TableInfo.Column>(4);
        _columnsQuestions.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsQuestions.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, 1));
        _columnsQuestions.put("video_id", new TableInfo.Column("video_id", "TEXT", true, 0, null, 1));
        _columnsQuestions.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysQuestions = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesQuestions = new HashSet<TableInfo.Index>(1);
        _indicesQuestions.add(new TableInfo.Index("index_questions_id", true, Arrays.asList("id")));
        final TableInfo _infoQuestions = new TableInfo("questions", _columnsQuestions, _foreignKeysQuestions, _indicesQuestions);
        final TableInfo _existingQuestions = TableInfo.read(_db, "questions");
        if (! _infoQuestions.equals(_existingQuestions)) {
          return new RoomOpenHelper.ValidationResult(false, "questions(com.elreVex.db.Question).\n"
                  + " Expected:\n" + _infoQuestions + "\n"
                  + " Found:\n" + _existingQuestions);
        }
        // Same shape as questions: four NOT NULL columns, an INTEGER key and an empty foreign-key
        // set.
        final HashMap<String, TableInfo.Column> _columnsAnswers = new HashMap<String, TableInfo.Column>(4);
        _columnsAnswers.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsAnswers.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, 1));
        _columnsAnswers.put("question_id", new TableInfo.Column("question_id", "INTEGER", true, 0, null, 1));
        _columnsAnswers.put("is_correct", new TableInfo.Column("is_correct", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAnswers = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAnswers = new HashSet<TableInfo.Index>(1);
        _indicesAnswers.add(new TableInfo.Index("index_answers_id", true, Arrays.asList("id")));
        final TableInfo _infoAnswers = new TableInfo("answers", _columnsAnswers, _foreignKeysAnswers, _indicesAnswers);
        final TableInfo _existingAnswers = TableInfo.read(_db, "answers");
        if (! _infoAnswers.equals(_existingAnswers)) {
          return new RoomOpenHelper.ValidationResult(false, "answers(com.elreVex.db.Answer).\n"
                  + " Expected:\n" + _infoAnswers + "\n"
                  + " Found:\n" + _existingAnswers);
        }
        // The expected layout has no autoincrement flag, so the sync table only needs an INTEGER
        // primary key on id to match.
        final HashMap<String, TableInfo.Column> _columnsSync = new HashMap<String, TableInfo.Column>(4);
        _columnsSync.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsSync.put("syncable_id", new TableInfo.Column("syncable_id", "TEXT", true, 0, null, 1));
        _columnsSync.put("syncable_type", new TableInfo.Column("syncable_type", "TEXT", true, 0, null, 1));
        _columnsSync.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSync = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSync = new HashSet<TableInfo.Index>(1);
        _indicesSync.add(new TableInfo.Index("index_sync_id", true, Arrays.asList("id")));
        final TableInfo _infoSync = new TableInfo("sync", _columnsSync, _foreignKeysSync, _indicesSync);
        final TableInfo _existingSync = TableInfo.read(_db, "sync");
        if (! _infoSync.equals(_existingSync)) {
          return new RoomOpenHelper.ValidationResult(false, "sync(com.elreVex.db.Sync).\n"
                  + " Expected:\n" + _infoSync + "\n"
                  + " Found:\n" + _existingSync);
        }
        // Reached only when every table matched; the null message is unused on success.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "9bfbd9839bff7c8224c3281a60bc7a3a", "b7a697389a104124e332fa68003334a1");
    // Uses the same context and file name the database was configured with. Passing the delegate
    // as the callback means all schema work happens when a connection is first opened.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfig.name(configuration.name);
    _sqliteConfig.callback(_openCallback);
    // The factory comes from the configuration, so these hooks run whichever SQLite helper
    // implementation was chosen.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig.build());
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The empty maps mean there are no full-text shadow tables to map and no views to expand into
    // base tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These names must match createAllTables. Writes to a table left out here would not notify
    // observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "offline_videos","courses","levels","chapters","lessons","videos","questions","answers","sync");
  }

  // Double-checked lazy creation. The common path reads the volatile field without locking. On a
  // miss, the lock on this database is taken and the field is checked again, so two racing threads
  // create one instance and both receive it.
  @Override
  public OfflineVideoDao offlineVideoDao() {
    if (offlineVideoDao != null) {
      return offlineVideoDao;
    } else {
      synchronized(this) {
        // Checks again inside the lock because another thread may have created the DAO between the
        // first check and acquiring the lock.
        if(offlineVideoDao == null) {
          offlineVideoDao = new OfflineVideoDao_Impl(this);
        }
        return offlineVideoDao;
      }
    }
  }

  // Follows the same pattern as offlineVideoDao. Because every accessor locks on this instance, a
  // first call to one accessor briefly blocks first calls to the others.
  @Override
  public CourseDao courseDao() {
    if (courseDao != null) {
      return courseDao;
    } else {
      synchronized(this) {
        if(courseDao == null) {
          // The DAO is given this database instance, the same object that serves as the lock.
          courseDao = new CourseDao_DCDatabase_Impl(this);
        }
        return courseDao;
      }
    }
  }

  // Same lazy, locked creation. Once set, lessonDao is returned without taking the lock.
  @Override
  public LessonDao lessonDao() {
    if (lessonDao != null) {
      return lessonDao;
    } else {
      synchronized(this) {
        if(lessonDao == null) {
          lessonDao = new LessonDao_DCDatabase_Impl(this);
        }
        return lessonDao;
      }
    }
  }

  // Same lazy, locked creation, returning one LevelDao_Impl for the life of this database.
  @Override
  public LevelDao levelDao() {
    if (levelDao != null) {
      return levelDao;
    } else {
      synchronized(this) {
        if(levelDao == null) {
          levelDao = new LevelDao_Impl(this);
        }
        return levelDao;
      }
    }
  }

  // Same lazy, locked creation for the question DAO.
  @Override
  public QuestionDao questionDao() {
    if (questionDao != null) {
      return questionDao;
    } else {
      synchronized(this) {
        if(questionDao == null) {
          questionDao = new QuestionDao_Impl(this);
        }
        return questionDao;
      }
    }
  }

  // Same lazy, locked creation for the answer DAO.
  @Override
  public AnswerDao answerDao() {
    if (answerDao != null) {
      return answerDao;
    } else {
      synchronized(this) {
        if(answerDao == null) {
          answerDao = new AnswerDao_Impl(this);
        }
        return answerDao;
      }
    }
  }

  // Same lazy, locked creation. Later calls return the cached instance straight from the volatile
  // field.
  @Override
  public VideoDao videoDao() {
    if (videoDao != null) {
      return videoDao;
    } else {
      synchronized(this) {
        if(videoDao == null) {
          videoDao = new VideoDao_DCDatabase_Impl(this);
        }
        return videoDao;
      }
    }
  }
}
