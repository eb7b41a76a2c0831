package com.elreVex;

/**
 * Aliases of the generated view ids: code finds views through ViewIds and dispatches clicks on R.id,
 * so each field equals its R.id twin.
 */
public final class ViewIds {
    public static final int btn_domino_chinese = R.id.btn_domino_chinese;
    public static final int btn_domino_swedish = R.id.btn_domino_swedish;
    public static final int btn_duoduo = R.id.btn_duoduo;
    public static final int download_manager_list_container = R.id.download_manager_list_container;
    public static final int download_manager_placeholder = R.id.download_manager_placeholder;
    public static final int downloaded_video_check_internet = R.id.downloaded_video_check_internet;
    public static final int download_lesson_pdf_btn = R.id.download_lesson_pdf_btn;
    public static final int image_study_thumbnail = R.id.image_study_thumbnail;
    public static final int study_dictionary_container = R.id.study_dictionary_container;
    public static final int study_dictionary_items_container = R.id.study_dictionary_items_container;
    public static final int study_download_lesson_videos_btn = R.id.study_download_lesson_videos_btn;
    public static final int study_grammar_container = R.id.study_grammar_container;
    public static final int study_grammar_main_container = R.id.study_grammar_main_container;
    public static final int study_lesson_description = R.id.study_lesson_description;
    public static final int study_lesson_mastery_quiz_btn = R.id.study_lesson_mastery_quiz_btn;
    public static final int study_lesson_number_text = R.id.study_lesson_number_text;
    public static final int study_lesson_title_text = R.id.study_lesson_title_text;
    public static final int study_list_view_container = R.id.study_list_view_container;
    public static final int study_play_btn = R.id.study_play_btn;
    public static final int study_screen_container = R.id.study_screen_container;
    public static final int study_screen_placeholder = R.id.study_screen_placeholder;
    public static final int mastery_stats_container = R.id.mastery_stats_container;
    public static final int quiz_choice_answer_container = R.id.quiz_choice_answer_container;
    public static final int quiz_choice_question_container = R.id.quiz_choice_question_container;
    public static final int quiz_choice_question_text = R.id.quiz_choice_question_text;
    public static final int quiz_current_progress = R.id.quiz_current_progress;
    public static final int quiz_feedback_input = R.id.quiz_feedback_input;
    public static final int quiz_feedback_submit_btn = R.id.quiz_feedback_submit_btn;
    public static final int quiz_incorrect_answers = R.id.quiz_incorrect_answers;
    public static final int quiz_main_container = R.id.quiz_main_container;
    public static final int quiz_placeholder_text = R.id.quiz_placeholder_text;
    public static final int quiz_report_container = R.id.quiz_report_container;
    public static final int quiz_report_issue_btn = R.id.quiz_report_issue_btn;
    public static final int quiz_report_issue_cancel_btn = R.id.quiz_report_issue_cancel_btn;
    public static final int quiz_sentence_answers_text = R.id.quiz_sentence_answers_text;
    public static final int quiz_sentence_question_attempt = R.id.quiz_sentence_question_attempt;
    public static final int quiz_sentence_question_container = R.id.quiz_sentence_question_container;
    public static final int quiz_sentence_question_options = R.id.quiz_sentence_question_options;
    public static final int quiz_sentence_question_text = R.id.quiz_sentence_question_text;
    public static final int quiz_skip_btn = R.id.quiz_skip_btn;
    public static final int quiz_text_answers_text = R.id.quiz_text_answers_text;
    public static final int quiz_text_question_container = R.id.quiz_text_question_container;
    public static final int quiz_text_question_input = R.id.quiz_text_question_input;
    public static final int quiz_text_question_text = R.id.quiz_text_question_text;
    public static final int submit_sentence_question_btn = R.id.submit_sentence_question_btn;
    public static final int submit_text_question_btn = R.id.submit_text_question_btn;
    public static final int flashcard_all_done_container = R.id.flashcard_all_done_container;
    public static final int flashcard_almost_remembered_btn = R.id.flashcard_almost_remembered_btn;
    public static final int flashcard_audio_btn = R.id.flashcard_audio_btn;
    public static final int flashcard_barely_remembered_btn = R.id.flashcard_barely_remembered_btn;
    public static final int flashcard_card_container = R.id.flashcard_card_container;
    public static final int flashcard_content_back = R.id.flashcard_content_back;
    public static final int flashcard_continue_progress_btn = R.id.flashcard_continue_progress_btn;
    public static final int flashcard_correct_btn = R.id.flashcard_correct_btn;
    public static final int flashcard_correct_container = R.id.flashcard_correct_container;
    public static final int flashcard_correct_count_text = R.id.flashcard_correct_count_text;
    public static final int flashcard_correct_incorrect_container = R.id.flashcard_correct_incorrect_container;
    public static final int flashcard_current_progress_text = R.id.flashcard_current_progress_text;
    public static final int flashcard_deck_size_input = R.id.flashcard_deck_size_input;
    public static final int flashcard_dont_know_btn = R.id.flashcard_dont_know_btn;
    public static final int flashcard_forgotten_btn = R.id.flashcard_forgotten_btn;
    public static final int flashcard_go_to_dictionary_btn_1 = R.id.flashcard_go_to_dictionary_btn_1;
    public static final int flashcard_go_to_dictionary_btn_2 = R.id.flashcard_go_to_dictionary_btn_2;
    public static final int flashcard_go_to_dictionary_btn_3 = R.id.flashcard_go_to_dictionary_btn_3;
    public static final int flashcard_incorrect_btn = R.id.flashcard_incorrect_btn;
    public static final int flashcard_incorrect_container = R.id.flashcard_incorrect_container;
    public static final int flashcard_overdue_text = R.id.flashcard_overdue_text;
    public static final int flashcard_phonetic_text = R.id.flashcard_phonetic_text;
    public static final int flashcard_placeholder = R.id.flashcard_placeholder;
    public static final int flashcard_preference_save_btn = R.id.flashcard_preference_save_btn;
    public static final int flashcard_preferred_side_input = R.id.flashcard_preferred_side_input;
    public static final int flashcard_question_text = R.id.flashcard_question_text;
    public static final int flashcard_remembered_btn = R.id.flashcard_remembered_btn;
    public static final int flashcard_remembered_perfectly_btn = R.id.flashcard_remembered_perfectly_btn;
    public static final int flashcard_reveal_btn = R.id.flashcard_reveal_btn;
    public static final int flashcard_translation_text = R.id.flashcard_translation_text;
    public static final int flashcard_undo_btn_1 = R.id.flashcard_undo_btn_1;
    public static final int flashcard_undo_btn_2 = R.id.flashcard_undo_btn_2;
    public static final int flashcard_undo_btn_3 = R.id.flashcard_undo_btn_3;
    public static final int flashcard_writing_overlay = R.id.flashcard_writing_overlay;
    public static final int flashcard_writing_placeholder = R.id.flashcard_writing_placeholder;
    public static final int btn_reset_password = R.id.btn_reset_password;
    public static final int forgot_email = R.id.forgot_email;
    public static final int offline_notice = R.id.offline_notice;
    public static final int btn_impersonate_user = R.id.btn_impersonate_user;
    public static final int course_index_container = R.id.course_index_container;
    public static final int course_index_placeholder = R.id.course_index_placeholder;
    public static final int impersonate_email_input = R.id.impersonate_email_input;
    public static final int lesson_index_container = R.id.lesson_index_container;
    public static final int lesson_index_placeholder = R.id.lesson_index_placeholder;
    public static final int level_index_container = R.id.level_index_container;
    public static final int level_index_description_text = R.id.level_index_description_text;
    public static final int level_index_name_text = R.id.level_index_name_text;
    public static final int level_index_placeholder = R.id.level_index_placeholder;

    private ViewIds() {
    }
}
