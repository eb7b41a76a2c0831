/*
 * Runs a server-backed quiz screen. loadQuiz fetches the questions for the quiz type and id passed
 * in the fragment arguments, decodes them into choice, text or sentence questions, and shows the
 * first one. Each answer checker sets status to "pass" or "fail" and hands off to submitAnswer,
 * which moves through the queue in questions locally and counts failures toward a 25 percent
 * limit. It posts to the server only on the last question or a skip. After the server accepts a
 * final pass, finishQuiz fetches the next lesson and hands it to ProgressReporter. Network
 * callbacks arrive off the main thread, so view changes are posted with runOnUiThread and dropped
 * if the fragment's view is gone.
 */
package com.elreVex.ui.quiz

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.elreVex.LastLesson
import com.elreVex.LastLessonResponse
import com.elreVex.MainActivity
import com.elreVex.R
import com.elreVex.ViewIds
import com.elreVex.utils.ApiClient
import com.elreVex.utils.ConfirmDialog
import com.elreVex.utils.PreferenceConfig
import com.elreVex.utils.ProgressReporter
import com.google.android.flexbox.FlexboxLayout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.modules.SerializersModule
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection

/**
 * Implements View.OnClickListener so the six static buttons wired in onViewCreated share one
 * onClick dispatcher; the choice and sentence word buttons created per question get their own
 * lambdas instead.
 */
class QuizFragment : Fragment(), View.OnClickListener {
    /**
     * Questions still waiting to be shown. The one on screen has already been removed into
     * currentQuestion, so the size counts only what comes after it.
     */
    private lateinit var questions: MutableList<Question>
    /**
     * The question on screen. Its answers are read as a List<Answer> for choice and text questions
     * and as a List<String> of words in correct order for sentence questions.
     */
    private lateinit var currentQuestion: Question
    private lateinit var preferenceConfig: PreferenceConfig
    /**
     * The correct word order for the current sentence question. Its size is the number of words
     * the attempt must hold before checkSentenceAnswer compares anything.
     */
    private lateinit var sentenceAnswer: List<String>
    /**
     * The same words shuffled, in the order their option buttons were created.
     */
    private lateinit var sentenceQuestion: List<String>
    /**
     * Read from the fragment arguments. It defaults to an empty string when the argument is
     * absent, which loadQuiz treats as a missing quiz.
     */
    private var typeId: String? = null
    /**
     * Used as a path segment for fetching and submitting. finishQuiz picks a completion message
     * only for "lesson" and "level".
     */
    private var quizType: String? = null
    /**
     * Counts failed answers on non-final questions only; a failure on the last question is posted
     * to the server instead of being counted here.
     */
    private var incorrectCount: Int = 0
    /**
     * The number of questions at load time, fixed for the whole attempt. It is the denominator for
     * both the progress display and the fail rate.
     */
    private var quizLength: Int = 0
    /**
     * The result of the latest answer: "pass", "fail" or "skip", or null before any answer and
     * after resetState.
     */
    private var status: String? = null
    /**
     * The percentage of wrong answers out of quizLength that must be exceeded to fail. With 8
     * questions, 2 wrong is exactly 25 and the quiz continues; 3 wrong is 37.5 and it fails.
     */
    private val failRate: Int = 25
    private val logTag: String = "QUIZ"


    /**
     * The server is called only on the last question (none left after the current one, which has
     * already been removed from questions), or on skip. Every other answer is handled locally. A
     * "fail" on this path goes to the server without raising incorrectCount.
     */
    private fun submitAnswer() {
        // Submit answers on the final question.
        if (quizLength <= 1 || questions.isEmpty() || status == "skip") {
            // Status is uppercased for the server, so "pass" is sent as "PASS".
            val payLoad = """{"status": "${status?.toUpperCase()}"}"""
            // The same path loadQuiz fetches the questions from, here posted to with the result.
            val path = "frontend/${quizType}/${typeId}/quiz"

            Log.d(logTag, "Submit answer, status: $status, $payLoad")

            // Inputs stay disabled until a response or a failure arrives, so a second tap cannot
            // post another result while this one is in flight.
            setInputsEnabled(false)

            context?.let {
                ApiClient(it).post(path, payLoad).enqueue(object : Callback {
                    override fun onResponse(call: Call, response: Response) {
                        // OkHttp delivers this callback on a background thread, which is why every
                        // view change below is posted to the UI thread.
                        val responseBody: String? = response.body?.string()

                        Log.d(logTag, "Quiz answer response.")
                        Log.d(logTag, responseBody.toString())

                        // Any code above 204 counts as a rejection. Inputs are re-enabled so the
                        // user can answer again.
                        if (response.code > 204) {
                            activity?.runOnUiThread {
                                // The fragment's view may have been destroyed while the request
                                // was in flight; requireView would throw then, so the UI work is
                                // dropped.
                                if (view == null) return@runOnUiThread
                                setInputsEnabled(true)
                                Toast.makeText(
                                    context,
                                    "Failed to submit questions answer: $responseBody",
                                    Toast.LENGTH_LONG
                                ).show()
                            }

                            return
                        }

                        activity?.runOnUiThread {
                            if (view == null) return@runOnUiThread
                            setInputsEnabled(true)

                            val quizReport =
                                requireView().findViewById<LinearLayout>(ViewIds.quiz_report_container)

                            // A successful submission closes any open report panel and clears its
                            // draft text.
                            quizReport!!.visibility = View.GONE

                            requireView().findViewById<EditText>(ViewIds.quiz_feedback_input)!!
                                .setText("")

                            // A pass on the final question completes the quiz. A skip completes it
                            // only for a one-question quiz; otherwise the user is warned and sent
                            // to the learn screen. A final fail shows the incorrect toast and
                            // leaves the last question on screen, so the next answer returns to
                            // this path.
                            when (status) {
                                "pass" -> finishQuiz()
                                "skip" ->
                                    if (quizLength == 1) {
                                        finishQuiz()
                                    } else {
                                        Toast.makeText(
                                            context,
                                            getString(R.string.quiz_skipped_warning),
                                            Toast.LENGTH_LONG
                                        )
                                            .show()

                                        // view?.let skips navigation if the view went away before
                                        // this ran.
                                        view?.let {
                                            Navigation.findNavController(it)
                                                .navigate(R.id.action_quizFragment_to_nav_learn)
                                        }
                                    }
                                else -> Toast.makeText(
                                    context,
                                    getString(R.string.incorrect_answer),
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }
                        }
                    }

                    // A transport error re-enables the inputs so the same answer can be sent
                    // again.
                    override fun onFailure(call: Call, e: IOException) {
                        Log.e(logTag, "Error $e")

                        activity?.runOnUiThread {
                            if (view == null) return@runOnUiThread
                            setInputsEnabled(true)
                            Toast.makeText(
                                context,
                                "Network error. $e",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                })
            }

            return
        }

        // A pass on a non-final question advances without touching incorrectCount.
        if (status == "pass") {
            moveToNextQuestion()

            return
        }

        incorrectCount += 1

        // Refreshes the on-screen incorrect count straight after it changes.
        updateProgress()

        Log.d(
            logTag,
            "Fail rate: $failRate, Incorrect: $incorrectCount, Quiz Length: $quizLength, PC: ${(incorrectCount / quizLength.toDouble()) * 100}"
        )

        // The integer count is divided by a Double so the ratio keeps its fraction. For example, 1
        // wrong out of 3 gives 33.3, which is above the limit.
        if ((incorrectCount / quizLength.toDouble()) * 100 > failRate) {
            val dialog = ConfirmDialog(requireContext())

            // Yes reloads the whole quiz from the server through resetState; no leaves for the
            // learn screen.
            dialog.show(
                getString(R.string.quiz_failed),
                getString(R.string.retry_quiz_text),
                { _, _ -> resetState() },
                { _, _ ->
                    view?.let {
                        Navigation.findNavController(it)
                            .navigate(R.id.action_quizFragment_to_nav_learn)
                    }
                },
                R.string.yes,
                R.string.no,
            )

            // Once the fail dialog is shown, the incorrect toast is not.
            return
        }

        // Below the limit, the same question stays on screen for another try.
        Toast.makeText(
            context,
            getString(R.string.incorrect_answer),
            Toast.LENGTH_SHORT
        )
            .show()
    }

    /**
     * Posts the report panel's text about currentQuestion. Only a code of 201 or lower counts as
     * success; on success the panel closes, its text is cleared and the keyboard is hidden.
     */
    private fun submitFeedback() {
        val feedbackInput = requireView().findViewById<EditText>(ViewIds.quiz_feedback_input)
        val feedback = feedbackInput!!.text.toString()
        // JSONObject.quote escapes the user's text into a quoted JSON string, so quotes or
        // newlines in the feedback keep the payload valid. The question id is inserted as is.
        val payLoad = """{"text": ${JSONObject.quote(feedback)}, "question_id": ${currentQuestion.id}}"""

        // Only an exactly empty field is rejected; whitespace-only feedback is still sent.
        if (feedback == "") {
            Toast.makeText(
                context,
                "Feedback cannot be blank.",
                Toast.LENGTH_SHORT
            ).show()

            return
        }

        val submitFeedbackBtn =
            requireView().findViewById<Button>(ViewIds.quiz_feedback_submit_btn)

        // Disabled until the callback re-enables it, whatever the outcome, so one report is not
        // posted twice.
        submitFeedbackBtn!!.isEnabled = false

        Log.d(logTag, "Submitting feedback: $payLoad.")

        context?.let {
            ApiClient(it).post("feedback/quiz", payLoad).enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    val responseBody: String? = response.body?.string()

                    Log.d(logTag, "Quiz feedback response.")
                    Log.d(logTag, responseBody.toString())

                    if (response.code > 201) {
                        activity?.runOnUiThread {
                            if (view == null) return@runOnUiThread
                            val submitFeedbackBtn =
                                requireView().findViewById<Button>(
                                    ViewIds.quiz_feedback_submit_btn
                                )

                            submitFeedbackBtn!!.isEnabled = true

                            Toast.makeText(
                                context,
                                "Failed to submit questions feedback: $responseBody",
                                Toast.LENGTH_LONG
                            ).show()
                        }

                        return
                    }

                    activity?.runOnUiThread {
                        if (view == null) return@runOnUiThread
                        val submitFeedbackBtn =
                            requireView().findViewById<Button>(
                                ViewIds.quiz_feedback_submit_btn
                            )

                        submitFeedbackBtn!!.isEnabled = true

                        Toast.makeText(
                            context,
                            "Thanks for getting in touch!",
                            Toast.LENGTH_SHORT
                        ).show()

                        val quizReport =
                            requireView().findViewById<LinearLayout>(
                                ViewIds.quiz_report_container
                            )

                        quizReport!!.visibility = View.GONE

                        requireView().findViewById<EditText>(ViewIds.quiz_feedback_input)!!.setText("")

                        (context as MainActivity).toggleKeyboard(false)
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    Log.e(logTag, "Error $e")

                    activity?.runOnUiThread {
                        if (view == null) return@runOnUiThread
                        val submitFeedbackBtn =
                            requireView().findViewById<Button>(
                                ViewIds.quiz_feedback_submit_btn
                            )

                        submitFeedbackBtn!!.isEnabled = true

                        Toast.makeText(
                            context,
                            "Network error. $e",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            })
        }
    }

    /**
     * Compares the built sentence only once it holds as many words as the answer. With fewer or
     * more words placed, the tap does nothing.
     */
    private fun checkSentenceAnswer() {
        val attempt =
            requireView().findViewById<FlexboxLayout>(ViewIds.quiz_sentence_question_attempt)

        if (attempt!!.childCount != sentenceAnswer.size) {
            return
        }

        status = "pass"

        // Both sides are joined with no separator. For the answer [I, am, here] the attempt must
        // read "Iamhere", so two orders that concatenate to the same text both pass.
        val result =
            requireView().findViewById<FlexboxLayout>(ViewIds.quiz_sentence_question_attempt)!!.children
                .map { e -> (e as Button).text }.joinToString("")

        val sentence = sentenceAnswer.joinToString("")

        Log.d(logTag, "$result $sentence")

        // On a wrong order the correct sentence is revealed before the fail is submitted.
        if (result != sentence) {
            status = "fail"

            val answers =
                requireView().findViewById<TextView>(ViewIds.quiz_sentence_answers_text)
            val sentenceText = String.format(getString(R.string.sentence_answer), sentence)

            answers!!.text = sentenceText

            requireView().findViewById<TextView>(ViewIds.quiz_sentence_answers_text)!!.visibility =
                View.VISIBLE
        }

        submitAnswer()
    }

    private fun checkTextAnswer() {
        val userAnswer =
            requireView().findViewById<EditText>(ViewIds.quiz_text_question_input)!!.text.toString()

        // Only an empty field is rejected here.
        if (userAnswer == "") {
            Toast.makeText(
                context,
                "Answer cannot be blank.",
                Toast.LENGTH_SHORT
            ).show()

            return
        }

        // The typed text must equal one accepted answer exactly; case and surrounding spaces
        // count.
        var correct = false

        (currentQuestion.answers as List<Answer>).forEach { answer ->
            if (answer.text == userAnswer) {
                correct = true
            }
        }

        status = "pass"

        // On a miss every accepted answer is listed, joined with joinToString's default comma
        // separator.
        if (!correct) {
            status = "fail"

            val answers =
                requireView().findViewById<TextView>(ViewIds.quiz_text_answers_text)

            answers!!.text =
                "Available answers: ${(currentQuestion.answers as List<Answer>).joinToString(transform = { e -> e.text })}"

            requireView().findViewById<TextView>(ViewIds.quiz_text_answers_text)!!.visibility =
                View.VISIBLE
        }

        submitAnswer()
    }

    /**
     * The answered figure is quizLength minus the questions still queued. With 5 questions, 4
     * remain right after loading, so 1 and 5 go to the progress string. After resetState both are
     * 0.
     */
    private fun updateProgress() {
        val incorrectCountTextView =
            requireView().findViewById<TextView>(ViewIds.quiz_incorrect_answers)

        incorrectCountTextView!!.text =
            String.format(getString(R.string.quiz_incorrect_count_text), incorrectCount)

        val progress = requireView().findViewById<TextView>(ViewIds.quiz_current_progress)

        progress!!.text = String.format(
            getString(R.string.quiz_progress_text),
            quizLength - questions.size,
            quizLength,
        )
    }

    /**
     * Shows the loading placeholder in place of the quiz, then fetches the questions. On success
     * the decoded list replaces questions, and its first entry is taken off as currentQuestion and
     * shown.
     */
    private fun loadQuiz() {
        activity?.runOnUiThread {
            if (view == null) return@runOnUiThread
            requireView().findViewById<LinearLayout>(ViewIds.quiz_main_container)!!.visibility =
                View.GONE

            requireView().findViewById<TextView>(ViewIds.quiz_placeholder_text)!!.text =
                getString(R.string.loading)

            requireView().findViewById<TextView>(ViewIds.quiz_placeholder_text)!!.visibility =
                View.VISIBLE
        }

        Log.d(logTag, "TypeId: $typeId, QuizType: $quizType")

        // A missing id arrives as an empty string and a missing type as null. Either one stops the
        // load with a message in the placeholder and a toast.
        if (typeId == "" || quizType == null) {
            activity?.runOnUiThread {
                if (view == null) return@runOnUiThread
                requireView().findViewById<TextView>(ViewIds.quiz_placeholder_text)!!.text =
                    getString(R.string.missing_quiz_id)
                Toast.makeText(
                    context,
                    getString(R.string.missing_quiz_id),
                    Toast.LENGTH_SHORT
                ).show()
            }
            return
        }

        Log.d(logTag, "Fetching questions.")

        context?.let {
            ApiClient(it).get("frontend/${quizType}/${typeId}/quiz")
                .enqueue(object : Callback {
                    override fun onResponse(call: Call, response: Response) {
                        val responseBody = response.body!!.string()

                        Log.d(logTag, "Quiz feedback response.")
                        Log.d(logTag, responseBody)

                        // Only 200 is accepted. A 403 is reported as a required subscription in
                        // the toolbar, the placeholder and a toast; any other code shows the raw
                        // body.
                        if (response.code > 200) {
                            if (response.code == HttpURLConnection.HTTP_FORBIDDEN) {
                                activity?.runOnUiThread {
                                    if (view == null) return@runOnUiThread
                                    val toolbar =
                                        (activity as AppCompatActivity).supportActionBar

                                    toolbar?.title =
                                        getString(R.string.subscription_required)

                                    requireView().findViewById<TextView>(ViewIds.quiz_placeholder_text)!!.text =
                                        getString(R.string.subscription_required)

                                    Toast.makeText(
                                        context,
                                        getString(R.string.subscription_required),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }

                                return
                            }

                            activity?.runOnUiThread {
                                if (view == null) return@runOnUiThread
                                Toast.makeText(
                                    context,
                                    "Failed to fetch questions: $responseBody",
                                    Toast.LENGTH_LONG
                                ).show()
                            }

                            return
                        }

                        // Registers the question subtypes for polymorphic decoding.
                        val module = SerializersModule {
                            polymorphic(Question::class) {
                                ChoiceQuestion::class with ChoiceQuestion.serializer()
                                TextQuestion::class with TextQuestion.serializer()
                                SentenceQuestion::class with SentenceQuestion.serializer()
                            }
                        }

                        // Unknown keys are ignored. A body that fails to decode is routed through
                        // onFailure, so it appears as a network error.
                        val quiz = try {
                            Json(
                                JsonConfiguration.Stable.copy(ignoreUnknownKeys = true),
                                module
                            ).parse(QuizResponse.serializer(), responseBody).data
                        } catch (e: Exception) {
                            return onFailure(call, IOException(e))
                        }

                        Log.d(logTag, quiz.toString())

                        // quizLength is fixed from the full list before the first question is
                        // removed, so it counts every question, including the one about to be
                        // shown.
                        questions = quiz.questions
                        quizLength = questions.size
                        currentQuestion = questions.removeAt(0)

                        // Progress is only shown for quizzes with more than one question.
                        if (quizLength > 1) {
                            activity?.runOnUiThread {
                                if (view == null) return@runOnUiThread
                                updateProgress()

                                requireView().findViewById<LinearLayout>(ViewIds.mastery_stats_container)!!
                                    .visibility = View.VISIBLE
                            }
                        }

                        // This runs on the callback thread; each show method posts its own view
                        // work to the UI thread.
                        showCurrentQuestion()
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        Log.e(logTag, "Error $e")

                        activity?.runOnUiThread {
                            if (view == null) return@runOnUiThread
                            Toast.makeText(
                                context,
                                "Network error. $e",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                })
        }
    }

    /**
     * Fetches the next lesson after a finished or skipped quiz, saves it as
     * preferenceConfig.lastLesson, and hands it to ProgressReporter with the nav controller and a
     * toast message. A non-200 code or an undecodable body shows the generic fetch-failure toast
     * instead.
     */
    private fun finishQuiz() {
        context?.let {
            ApiClient(it).get("next").enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    val responseString: String = response.body!!.string()

                    Log.d("API", "Progress success response: $responseString")

                    if (response.code > 200) {
                        activity?.runOnUiThread {
                            if (view == null) return@runOnUiThread
                            Toast.makeText(
                                context,
                                getString(R.string.failed_to_fetch_data),
                                Toast.LENGTH_LONG
                            ).show()
                        }

                        return
                    }

                    val lastLesson: LastLesson = try {
                        Json(
                            JsonConfiguration.Stable.copy(ignoreUnknownKeys = true)
                        ).parse(LastLessonResponse.serializer(), responseString).data
                    } catch (e: Exception) {
                        return onFailure(call, IOException(e))
                    }

                    preferenceConfig.lastLesson = lastLesson

                    // Lesson and level quizzes get their own completion text; any other quiz type
                    // passes a null message.
                    val completedMsg =
                        when (quizType) {
                            "lesson" -> getString(R.string.lesson_completed)
                            "level" -> getString(R.string.level_completed)
                            else -> null
                        }

                    // A skip replaces the completion text with the skip warning.
                    val toastMsg =
                        if (status == "skip")
                            getString(R.string.quiz_skipped_warning)
                        else
                            completedMsg

                    ProgressReporter(
                        requireContext(),
                        requireActivity(),
                        lastLesson,
                        Navigation.findNavController(requireView()),
                        logTag,
                        toastMsg
                    ).start()
                }

                override fun onFailure(call: Call, e: IOException) {
                    Log.e(logTag, "Error $e")

                    activity?.runOnUiThread {
                        if (view == null) return@runOnUiThread
                        Toast.makeText(
                            context,
                            getString(R.string.failed_to_fetch_data),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            })
        }
    }

    private fun moveToNextQuestion() {
        Log.d(logTag, "Moving to next question!")

        // submitAnswer calls this only while questions are queued, so removeAt(0) always has an
        // element here.
        currentQuestion = questions.removeAt(0)

        updateProgress()
        showCurrentQuestion()
    }

    /**
     * Clears the counters and lists so the on-screen figures drop to zero, then fetches the quiz
     * again from the start.
     */
    private fun resetState() {
        questions = mutableListOf()
        sentenceAnswer = listOf()
        sentenceQuestion = listOf()
        incorrectCount = 0
        quizLength = 0
        status = null

        updateProgress()
        loadQuiz()
    }

    /**
     * Rebuilds one full-width button per answer. Each tap sets status from that answer's isCorrect
     * flag and submits at once; choice questions have no separate submit button.
     */
    private fun showChoiceQuestion() {
        activity?.runOnUiThread {
            if (view == null) return@runOnUiThread
            requireView().findViewById<TextView>(ViewIds.quiz_choice_question_text)!!.text =
                currentQuestion.text

            requireView().findViewById<TextView>(ViewIds.quiz_placeholder_text)!!.visibility =
                View.GONE

            requireView().findViewById<LinearLayout>(ViewIds.quiz_text_question_container)!!.visibility =
                View.GONE

            requireView().findViewById<LinearLayout>(ViewIds.quiz_main_container)!!.visibility =
                View.VISIBLE

            // Buttons from the previous question are removed first so answers do not pile up.
            requireView().findViewById<LinearLayout>(ViewIds.quiz_choice_answer_container)!!
                .removeAllViews()

            requireView().findViewById<LinearLayout>(ViewIds.quiz_choice_question_container)!!.visibility =
                View.VISIBLE

            (currentQuestion.answers as List<Answer>).forEach { a ->
                val optionButton = Button(requireContext())

                optionButton.text = a.text

                val buttonLayoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )

                optionButton.setOnClickListener {
                    status = "fail"

                    if (a.isCorrect) {
                        status = "pass"
                    }

                    submitAnswer()
                }

                optionButton.layoutParams = buttonLayoutParams

                requireView().findViewById<LinearLayout>(ViewIds.quiz_choice_answer_container)!!
                    .addView(optionButton)
            }
        }
    }

    /**
     * Dispatches on the exact runtime class of currentQuestion. A question of any other class
     * leaves the view as it was.
     */
    private fun showCurrentQuestion() {
        when (currentQuestion::class) {
            ChoiceQuestion::class -> showChoiceQuestion()
            TextQuestion::class -> showTextQuestion()
            SentenceQuestion::class -> showSentenceQuestion()
        }
    }

    private fun showSentenceQuestion() {
        activity?.runOnUiThread {
            if (view == null) return@runOnUiThread
            requireView().findViewById<FlexboxLayout>(ViewIds.quiz_sentence_question_attempt)!!
                .removeAllViews()

            requireView().findViewById<FlexboxLayout>(ViewIds.quiz_sentence_question_options)!!
                .removeAllViews()

            // Sentence answers are the words in their correct order. The options are the same
            // words, shuffled.
            sentenceAnswer = currentQuestion.answers as List<String>
            // The options are reshuffled every time the question is shown, including after a
            // reload.
            sentenceQuestion = sentenceAnswer.shuffled()

            sentenceQuestion.forEach { word ->
                val optionButton = Button(requireContext())

                optionButton.text = word

                // A tapped option is hidden with INVISIBLE, so it keeps its place in the row, and
                // a copy is appended to the attempt. Tapping the copy removes it and shows the
                // original again, so each option can sit in the attempt only once at a time.
                optionButton.setOnClickListener { view ->
                    Log.d(logTag, "Append to sentence array, $word")

                    view.visibility = View.INVISIBLE

                    val sentenceWord = Button(requireContext())

                    sentenceWord.text = word

                    sentenceWord.setOnClickListener { otherView ->
                        Log.d(logTag, "Remove from sentence array, $word")

                        requireView().findViewById<FlexboxLayout>(ViewIds.quiz_sentence_question_attempt)!!
                            .removeView(otherView)
                        view.visibility = View.VISIBLE
                    }

                    requireView().findViewById<FlexboxLayout>(ViewIds.quiz_sentence_question_attempt)!!
                        .addView(sentenceWord)
                }

                requireView().findViewById<FlexboxLayout>(ViewIds.quiz_sentence_question_options)!!
                    .addView(optionButton)
            }

            requireView().findViewById<TextView>(ViewIds.quiz_sentence_question_text)!!.text =
                currentQuestion.text

            requireView().findViewById<TextView>(ViewIds.quiz_placeholder_text)!!.visibility =
                View.GONE

            requireView().findViewById<LinearLayout>(ViewIds.quiz_main_container)!!.visibility =
                View.VISIBLE

            requireView().findViewById<LinearLayout>(ViewIds.quiz_choice_question_container)!!.visibility =
                View.GONE

            requireView().findViewById<LinearLayout>(ViewIds.quiz_text_question_container)!!.visibility =
                View.GONE

            requireView().findViewById<LinearLayout>(ViewIds.quiz_sentence_question_container)!!.visibility =
                View.VISIBLE
        }
    }

    /**
     * Clears the previous typed answer before showing the new question text.
     */
    private fun showTextQuestion() {
        activity?.runOnUiThread {
            if (view == null) return@runOnUiThread
            requireView().findViewById<EditText>(ViewIds.quiz_text_question_input)!!.setText("")

            requireView().findViewById<TextView>(ViewIds.quiz_text_question_text)!!.text =
                currentQuestion.text

            requireView().findViewById<TextView>(ViewIds.quiz_placeholder_text)!!.visibility =
                View.GONE

            requireView().findViewById<LinearLayout>(ViewIds.quiz_main_container)!!.visibility =
                View.VISIBLE

            requireView().findViewById<LinearLayout>(ViewIds.quiz_choice_question_container)!!.visibility =
                View.GONE

            requireView().findViewById<LinearLayout>(ViewIds.quiz_text_question_container)!!.visibility =
                View.VISIBLE

            requireView().findViewById<LinearLayout>(ViewIds.quiz_sentence_question_container)!!.visibility =
                View.GONE
        }
    }

    /**
     * Toggles the submit, skip and report buttons, the text input and every current choice answer
     * button together. The feedback submit button is handled separately by submitFeedback.
     */
    private fun setInputsEnabled(enabled: Boolean) {
        requireView().findViewById<Button>(ViewIds.submit_text_question_btn)!!.isEnabled = enabled

        requireView().findViewById<Button>(ViewIds.submit_sentence_question_btn)!!.isEnabled = enabled

        requireView().findViewById<Button>(ViewIds.quiz_skip_btn)!!.isEnabled = enabled

        requireView().findViewById<Button>(ViewIds.quiz_report_issue_btn)!!.isEnabled = enabled

        requireView().findViewById<EditText>(ViewIds.quiz_text_question_input)!!.isEnabled = enabled

        requireView().findViewById<LinearLayout>(ViewIds.quiz_choice_answer_container)!!.children.forEach { view -> view.isEnabled = enabled }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_quiz, container, false)
    }

    /**
     * Wires the six static buttons to onClick, reads the quiz id and type from the arguments under
     * keys held in string resources, sets the toolbar title and starts the load.
     */
    @SuppressLint("DefaultLocale")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(ViewIds.quiz_feedback_submit_btn)!!.setOnClickListener(this)

        requireView().findViewById<Button>(ViewIds.quiz_report_issue_btn)!!.setOnClickListener(this)

        requireView().findViewById<Button>(ViewIds.quiz_skip_btn)!!.setOnClickListener(this)

        requireView().findViewById<Button>(ViewIds.submit_text_question_btn)!!.setOnClickListener(this)

        requireView().findViewById<Button>(ViewIds.submit_sentence_question_btn)!!
            .setOnClickListener(this)

        requireView().findViewById<Button>(ViewIds.quiz_report_issue_cancel_btn)!!
            .setOnClickListener(this)

        // The empty default is what loadQuiz checks to detect a missing id.
        typeId = arguments?.getString(getString(R.string.type_id), "")
        quizType = arguments?.getString(getString(R.string.quiz_type), null)

        // Set fragment toolbar title
        var title = getString(R.string.quiz)

        if (quizType != null) {
            // With a quiz type of "lesson", the title becomes "Lesson" followed by the quiz
            // string.
            title = "${quizType?.capitalize()} ${getString(R.string.quiz)}"
        }

        val toolbar = (activity as AppCompatActivity).supportActionBar

        toolbar?.title = title

        loadQuiz()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Created here, before any request can finish, because finishQuiz writes the next lesson
        // into it.
        preferenceConfig = PreferenceConfig(requireContext())
    }

    override fun onClick(view: View?) {
        // Routes clicks from the static buttons by view id.
        when (view!!.id) {
            R.id.submit_text_question_btn -> checkTextAnswer()

            R.id.submit_sentence_question_btn -> checkSentenceAnswer()

            R.id.quiz_skip_btn -> {
                // Status is set before submitAnswer, which always sends a skip to the server.
                status = "skip"
                submitAnswer()
            }

            R.id.quiz_feedback_submit_btn -> submitFeedback()

            // Opening the report panel focuses its input and shows the keyboard.
            R.id.quiz_report_issue_btn -> {
                requireView().findViewById<LinearLayout>(ViewIds.quiz_report_container)!!.visibility =
                    View.VISIBLE

                requireView().findViewById<EditText>(ViewIds.quiz_feedback_input)!!.requestFocus()

                (context as MainActivity).toggleKeyboard(true)
            }

            // Cancel only hides the panel; any typed feedback stays in the field.
            R.id.quiz_report_issue_cancel_btn ->
                requireView().findViewById<LinearLayout>(ViewIds.quiz_report_container)!!.visibility =
                    View.GONE
        }
    }
}
