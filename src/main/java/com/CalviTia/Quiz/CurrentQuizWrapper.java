/*
 * Converts quiz data between org.json trees and the CurrentQuiz and QuestionBase model, in both
 * directions. wrapCurrentQuiz reads the quiz-level keys first. It then walks the Questions array
 * and uses each entry's integer Type to build the matching question subclass with its inner answer
 * objects, and attaches the finished list to the quiz. wrapQuizToJSON goes the other way: it
 * writes the same top-level keys, passes the question list to wrapQuestionsListToJSON, and appends
 * a settings array of key/value pairs. Both directions catch JSONException and return whatever was
 * built before the failure. The key strings on the two sides must stay identical for a quiz to
 * survive a parse and serialize round trip.
 */
package com.CalviTia.Quiz;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static conversion methods, and the logger is its only shared state, so calls from
 * different places don't affect one another.
 */
public class CurrentQuizWrapper {

    /**
     * Key for the image down-sampling count. The serializer writes it for every question, but the
     * parser reads it only for true/false, multiple-choice and single-choice questions, and only
     * after the image string was found.
     */
    private static final String QUESTION_IMG_DOWN_SAMPLE_SIZE = "downSampleCount";
    /**
     * Key for the question image string, written next to the down-sampling count. It is read in
     * the same optional block as that count.
     */
    private static final String QUESTION_IMG_TAG = "questionImg";

    /**
     * Used by both directions to report optional fields that failed to parse and whole conversions
     * that stopped early.
     */
    static final Logger LOG = LoggerFactory.getLogger(CurrentQuizWrapper.class);

    /**
     * Builds a CurrentQuiz from one quiz JSON object. Keys read with a plain get call are
     * required, and keys read inside their own try block are optional. Any required key that is
     * missing or has the wrong type raises JSONException and stops the parse at that point. The
     * caller still gets a quiz object, never null from this path, but fields after the failure are
     * left unset.
     */
    public static CurrentQuiz wrapCurrentQuiz(JSONObject json){
        // Created before the try so it can be returned even when parsing stops early. Fields that
        // are never reached keep whatever the CurrentQuiz constructor gives them.
        CurrentQuiz quiz = new CurrentQuiz();
        LOG.trace("wrappping CurrentQuiz");
        try {
            // Required key. When the value is missing or has the wrong type, getString throws and
            // control jumps straight to the outer catch. Every later field, including the
            // questions, is then left unset.
            quiz.setQuizName(json.getString("QuizName"));
            quiz.setQuizTime(json.getLong("QuizTime"));
            quiz.setQuizDeadline(json.getLong("QuizDeadline"));
            quiz.setQuizStartDate(json.getLong("QuizStartDate"));
            // QuizWeight is optional. Any exception is swallowed without logging, and the weight
            // keeps the value the new CurrentQuiz already has.
            try{
                quiz.setQuizWeight(json.getInt("QuizWeight"));
            }catch (Exception ignored){}

            // Required from here on. A missing QuizPassingScore or any of the four flags aborts
            // the rest of the parse in the same way as QuizName.
            quiz.setQuizPassingScore(json.getInt("QuizPassingScore"));
            quiz.setViewModelAnswers(json.getBoolean("ViewModelAnswers"));
            quiz.setRandomizeQuestions(json.getBoolean("RandomizeQuestions"));
            quiz.setAreResultsPublic(json.getBoolean("ResultsPublic"));
            quiz.setDisplayResults(json.getBoolean("DisplayResults"));

            // The total grade is taken as stored in the JSON. It is not recomputed from the
            // question grades parsed below.
            quiz.setTotalGrade(json.getInt("TotalGrade"));

            // details list questions
            JSONArray questionsArr = json.getJSONArray("Questions");

            // Reused across loop passes. Every matched case assigns a fresh instance before use
            // and the default case continues, so the shared QuestionAim step after the switch
            // always sees the question just built.
            QuestionBase question = null;
            // Filled locally and handed to the quiz only after the loop ends. A JSONException in
            // any question discards every question parsed so far.
            ArrayList<QuestionBase> questionsList = new ArrayList<>();

            // Questions are kept in array order, not sorted by their Order value. For example,
            // five entries with an unknown type at index 2 produce four questions, with indexes 0,
            // 1, 3 and 4 in that order.
            for (int i = 0; i < questionsArr.length(); i++) {
                // Type must be an int that matches one of the QuestionBase constants. Anything
                // else falls to the default branch.
                switch (questionsArr.getJSONObject(i).getInt("Type")) {
                    case QuestionBase.TRUE_FALSE:
                        question = new TrueOrFalseQuestion();
                        // Type is stored again from the JSON, so it always equals the constant
                        // that chose this case.
                        question.setType(questionsArr.getJSONObject(i).getInt("Type"));
                        question.setGrade(questionsArr.getJSONObject(i).getInt("Grade"));
                        question.setOrder(questionsArr.getJSONObject(i).getInt("Order"));
                        // UserScore is read as a double, so fractional scores are kept. Grade and
                        // Order are ints.
                        question.setUserScore(
                                questionsArr.getJSONObject(i).getDouble("UserScore"));
                        question.setQuestionTitle(
                                questionsArr.getJSONObject(i).getString("QuestionTitle"));
                        // Image and down-sampling count share one try block. If questionImg is
                        // absent, the count is never read. If the image is present but
                        // downSampleCount is not, the image is set and the count stays at its
                        // default.
                        try {
                            question.setQuestionImgAsString(
                                    questionsArr.getJSONObject(i).getString(QUESTION_IMG_TAG));
                            question.setDownSamplingIterationsCount(
                                    questionsArr.getJSONObject(i).getInt(
                                            QUESTION_IMG_DOWN_SAMPLE_SIZE));
                        } catch (Exception e) {
                            // This failure goes to standard error instead of the logger, so every
                            // question without an image prints a stack trace.
                            e.printStackTrace();
                        }
                        // Each media field has its own try, so a missing MediaType does not stop
                        // MediaThumbnail or MediaLink from being read.
                        try {
                            question.setMediaType(
                                    questionsArr.getJSONObject(i).getString("MediaType"));
                        } catch (Exception e) {
                            LOG.warn("error parsing mediaType ", e);
                        }
                        try {
                            question.setMediaThumb(
                                    questionsArr.getJSONObject(i).getString("MediaThumbnail"));
                        } catch (Exception e) {
                            LOG.warn("error parsing mediaThumbnail ", e);
                        }
                        try {
                            question.setMediaLink(
                                    questionsArr.getJSONObject(i).getString("MediaLink"));
                        } catch (Exception e) {
                            LOG.warn("error parsing mediaLink ", e);
                        }

                        ((TrueOrFalseQuestion) question).setUserAnswer(
                                questionsArr.getJSONObject(i).getString("UserAnswer"));

                        // The true/false options are read from Answers after the required
                        // UserAnswer string. UserAnswer is not wrapped in a try, so a missing
                        // UserAnswer aborts the whole quiz parse.
                        ArrayList<TrueOrFalseQuestion.TrueOrFalseAnswer> answersList = new ArrayList<>();

                        // Answers is required. An empty array gives an empty list, while a missing
                        // array throws and aborts the quiz.
                        for (int j = 0; j < questionsArr.getJSONObject(i).getJSONArray("Answers").length(); j++) {
                            // Each answer is an inner-class instance tied to this question through
                            // the qualified new. The requireNonNull check cannot fail here because
                            // question was assigned a line earlier in this case.
                            TrueOrFalseQuestion.TrueOrFalseAnswer answer =
                                    Objects.requireNonNull((TrueOrFalseQuestion) question).new
                                            TrueOrFalseAnswer();
                            // Text and IsCorrect are both required for each answer object.
                            answer.setText(questionsArr.getJSONObject(i)
                                    .getJSONArray("Answers").getJSONObject(j).getString("Text"));
                            answer.setCorrect(questionsArr.getJSONObject(i)
                                    .getJSONArray("Answers").getJSONObject(j).getBoolean("IsCorrect"));
                            // Answers keep their JSON order. Code that uses the answer index
                            // therefore relies on the server's ordering.
                            answersList.add(answer);
                        }
                        ((TrueOrFalseQuestion) question).setAnswers(answersList);
                        // Leaves the switch for the shared QuestionAim step and the add to the
                        // list.
                        break;
                    // Multiple-choice questions follow the same common steps as true/false. Here,
                    // though, UserAnswer goes to setUserAnswers as a single string, and each
                    // option also carries its own grade.
                    case QuestionBase.MCQ:
                        question = new MultipleChoiceQuestion();
                        question.setType(questionsArr.getJSONObject(i).getInt("Type"));
                        question.setGrade(questionsArr.getJSONObject(i).getInt("Grade"));
                        question.setOrder(questionsArr.getJSONObject(i).getInt("Order"));
                        question.setUserScore(
                                questionsArr.getJSONObject(i).getDouble("UserScore"));
                        question.setQuestionTitle(
                                questionsArr.getJSONObject(i).getString("QuestionTitle"));
                        try {
                            question.setQuestionImgAsString(
                                    questionsArr.getJSONObject(i).getString(QUESTION_IMG_TAG));
                            question.setDownSamplingIterationsCount(
                                    questionsArr.getJSONObject(i).getInt(
                                            QUESTION_IMG_DOWN_SAMPLE_SIZE));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            question.setMediaType(
                                    questionsArr.getJSONObject(i).getString("MediaType"));
                        } catch (Exception e) {
                            LOG.warn("error parsing mediaType ", e);
                        }
                        try {
                            question.setMediaThumb(
                                    questionsArr.getJSONObject(i).getString("MediaThumbnail"));
                        } catch (Exception e) {
                            LOG.warn("error parsing mediaThumbnail ", e);
                        }
                        try {
                            question.setMediaLink(
                                    questionsArr.getJSONObject(i).getString("MediaLink"));
                        } catch (Exception e) {
                            LOG.warn("error parsing mediaLink ", e);
                        }

                        ((MultipleChoiceQuestion) question).setUserAnswers(
                                questionsArr.getJSONObject(i).getString("UserAnswer"));

                        // Each option records its text, whether it is correct, and its own
                        // AnswerGrade.
                        ArrayList<MultipleChoiceQuestion.MCQAnswer> MCQAnswersList = new
                                ArrayList<>();

                        for (int j = 0; j < questionsArr.getJSONObject(i).getJSONArray(
                                "Answers").length(); j++) {
                            MultipleChoiceQuestion.MCQAnswer MCQAnswer1
                                    = Objects.requireNonNull((MultipleChoiceQuestion) question)
                                    .new MCQAnswer();
                            MCQAnswer1.setText(questionsArr.getJSONObject(i).getJSONArray("Answers")
                                    .getJSONObject(j).getString("Text"));
                            MCQAnswer1.setCorrect(questionsArr.getJSONObject(i).getJSONArray(
                                    "Answers")
                                    .getJSONObject(j).getBoolean("IsCorrect"));
                            // AnswerGrade is required, so an option without it aborts the whole
                            // quiz parse.
                            MCQAnswer1.setGrade(questionsArr.getJSONObject(i).getJSONArray(
                                    "Answers")
                                    .getJSONObject(j).getInt("AnswerGrade"));

                            MCQAnswersList.add(MCQAnswer1);
                        }
                        ((MultipleChoiceQuestion) question).setAnswers(MCQAnswersList);
                        break;
                    // Same shape as true/false: one UserAnswer string plus Text and IsCorrect per
                    // option, with no per-option grade.
                    case QuestionBase.SINGLE_CHOICE:
                        question = new SingleChoiceQuestion();
                        question.setType(questionsArr.getJSONObject(i).getInt("Type"));
                        question.setGrade(questionsArr.getJSONObject(i).getInt("Grade"));
                        question.setOrder(questionsArr.getJSONObject(i).getInt("Order"));
                        question.setUserScore(
                                questionsArr.getJSONObject(i).getDouble("UserScore"));
                        question.setQuestionTitle(
                                questionsArr.getJSONObject(i).getString("QuestionTitle"));
                        try {
                            question.setQuestionImgAsString(
                                    questionsArr.getJSONObject(i).getString(QUESTION_IMG_TAG));
                            question.setDownSamplingIterationsCount(
                                    questionsArr.getJSONObject(i).getInt(
                                            QUESTION_IMG_DOWN_SAMPLE_SIZE));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            question.setMediaType(
                                    questionsArr.getJSONObject(i).getString("MediaType"));
                        } catch (Exception e) {
                            LOG.warn("error parsing mediaType ", e);
                        }
                        try {
                            question.setMediaThumb(
                                    questionsArr.getJSONObject(i).getString("MediaThumbnail"));
                        } catch (Exception e) {
                            LOG.warn("error parsing mediaThumbnail ", e);
                        }
                        try {
                            question.setMediaLink(
                                    questionsArr.getJSONObject(i).getString("MediaLink"));
                        } catch (Exception e) {
                            LOG.warn("error parsing mediaLink ", e);
                        }

                        ((SingleChoiceQuestion) question).setUserAnswer(
                                questionsArr.getJSONObject(i).getString("UserAnswer"));

                        // The single-choice options are collected in JSON order.
                        ArrayList<SingleChoiceQuestion.SingleChoiceAnswer>
                                singleChoiceAnswersList = new ArrayList<>();

                        for (int j = 0; j < questionsArr.getJSONObject(i).getJSONArray(
                                "Answers").length(); j++) {
                            SingleChoiceQuestion.SingleChoiceAnswer singleChoiceAnswer
                                    = Objects.requireNonNull((SingleChoiceQuestion) question)
                                    .new SingleChoiceAnswer();
                            singleChoiceAnswer.setText(questionsArr.getJSONObject(i).getJSONArray(
                                    "Answers")
                                    .getJSONObject(j).getString("Text"));
                            singleChoiceAnswer.setCorrect(questionsArr.getJSONObject(i)
                                    .getJSONArray("Answers")
                                    .getJSONObject(j).getBoolean("IsCorrect"));
                            singleChoiceAnswersList.add(singleChoiceAnswer);
                        }
                        ((SingleChoiceQuestion) question).setAnswers(singleChoiceAnswersList);
                        break;
                    // Sequence questions skip the image keys and read no top-level UserAnswer. The
                    // user's answer lives in each item's UserOrder.
                    case QuestionBase.SEQUENCE:
                        question = new SequenceQuestion();
                        question.setType(questionsArr.getJSONObject(i).getInt("Type"));
                        question.setGrade(questionsArr.getJSONObject(i).getInt("Grade"));
                        question.setOrder(questionsArr.getJSONObject(i).getInt("Order"));
                        question.setUserScore(
                                questionsArr.getJSONObject(i).getDouble("UserScore"));
                        question.setQuestionTitle(
                                questionsArr.getJSONObject(i).getString("QuestionTitle")
                        );
                        try {
                            question.setMediaType(
                                    questionsArr.getJSONObject(i).getString("MediaType")
                            );
                        } catch (Exception e) {
                            LOG.warn("error parsing mediaType ", e);
                        }
                        try {
                            question.setMediaThumb(
                                    questionsArr.getJSONObject(i).getString("MediaThumbnail")
                            );
                        } catch (Exception e) {
                            LOG.warn("error parsing mediaThumbnail ", e);
                        }
                        try {
                            question.setMediaLink(
                                    questionsArr.getJSONObject(i).getString("MediaLink")
                            );
                        } catch (Exception e) {
                            LOG.warn("error parsing mediaLink ", e);
                        }

                        // Holds one entry per sequence item, with the item's text, its correct
                        // position and the position the user chose.
                        ArrayList<SequenceQuestion.SequenceAnswer> answersList2 = new ArrayList<>();

                        for (int j = 0; j < questionsArr.getJSONObject(i).getJSONArray(
                                "Answers").length(); j++) {
                            SequenceQuestion.SequenceAnswer answer
                                    = Objects.requireNonNull((SequenceQuestion) question)
                                    .new SequenceAnswer();
                            answer.setText(questionsArr.getJSONObject(i).getJSONArray("Answers").
                                    getJSONObject(j).getString("Text"));
                            // CorrectOrder and UserOrder are both required ints. For example,
                            // {"Text":"B","CorrectOrder":2,"UserOrder":1} records an item the user
                            // placed first that belongs second.
                            answer.setCorrectOrder(questionsArr.getJSONObject(i).getJSONArray(
                                    "Answers")
                                    .getJSONObject(j).getInt("CorrectOrder"));
                            answer.setUserOrder(questionsArr.getJSONObject(i).getJSONArray(
                                    "Answers")
                                    .getJSONObject(j).getInt("UserOrder"));

                            answersList2.add(answer);
                        }
                        ((SequenceQuestion) question).setAnswers(answersList2);
                        break;
                    // Essay questions skip the image keys and have no Answers array. Only the
                    // required UserAnswer string is read after the common fields.
                    case QuestionBase.ESSAY:
                        question = new EssayQuestion();
                        question.setType(questionsArr.getJSONObject(i).getInt("Type"));
                        question.setGrade(questionsArr.getJSONObject(i).getInt("Grade"));
                        question.setOrder(questionsArr.getJSONObject(i).getInt("Order"));
                        question.setUserScore(
                                questionsArr.getJSONObject(i).getDouble("UserScore"));
                        question.setQuestionTitle(
                                questionsArr.getJSONObject(i).getString("QuestionTitle")
                        );
                        try {
                            question.setMediaType(
                                    questionsArr.getJSONObject(i).getString("MediaType")
                            );
                        } catch (Exception e) {
                            LOG.warn("error parsing mediaType ", e);
                        }
                        try {
                            question.setMediaThumb(
                                    questionsArr.getJSONObject(i).getString("MediaThumbnail")
                            );
                        } catch (Exception e) {
                            LOG.warn("error parsing mediaThumbnail ", e);
                        }
                        try {
                            question.setMediaLink(
                                    questionsArr.getJSONObject(i).getString("MediaLink")
                            );
                        } catch (Exception e) {
                            LOG.warn("error parsing mediaLink ", e);
                        }

                        ((EssayQuestion) question).setUserAnswer(
                                questionsArr.getJSONObject(i).getString("UserAnswer"));
                        // Leaves the switch without reading any answer list for the essay.
                        break;
                    // Complete questions skip the image keys. They read a required AutoGraded
                    // boolean and then one entry per blank from Answers.
                    case QuestionBase.COMPLETE:
                        question = new CompleteQuestion();
                        question.setType(questionsArr.getJSONObject(i).getInt("Type"));
                        question.setGrade(questionsArr.getJSONObject(i).getInt("Grade"));
                        question.setOrder(questionsArr.getJSONObject(i).getInt("Order"));
                        question.setUserScore(
                                questionsArr.getJSONObject(i).getDouble("UserScore"));
                        question.setQuestionTitle(
                                questionsArr.getJSONObject(i).getString("QuestionTitle")
                        );
                        try {
                            question.setMediaType(
                                    questionsArr.getJSONObject(i).getString("MediaType")
                            );
                        } catch (Exception e) {
                            LOG.warn("error parsing mediaType ", e);
                        }
                        try {
                            question.setMediaThumb(
                                    questionsArr.getJSONObject(i).getString("MediaThumbnail")
                            );
                        } catch (Exception e) {
                            LOG.warn("error parsing mediaThumbnail ", e);
                        }
                        try {
                            question.setMediaLink(
                                    questionsArr.getJSONObject(i).getString("MediaLink")
                            );
                        } catch (Exception e) {
                            LOG.warn("error parsing mediaLink ", e);
                        }

                        ((CompleteQuestion) question).setAutomaticallyGraded(
                                questionsArr.getJSONObject(i).getBoolean("AutoGraded"));


                        // Each blank carries its own text, correct answer, user answer and grade,
                        // and all four keys are required.
                        ArrayList<CompleteQuestion.CompleteAnswer> answers = new ArrayList<>();

                        for (int j = 0; j < questionsArr.getJSONObject(i).getJSONArray(
                                "Answers").length(); j++) {
                            CompleteQuestion.CompleteAnswer answer =
                                    Objects.requireNonNull((CompleteQuestion) question).new
                                            CompleteAnswer();
                            answer.setText(questionsArr.getJSONObject(i).getJSONArray("Answers")
                                    .getJSONObject(j).getString("Text"));
                            answer.setCorrectAnswer(questionsArr.getJSONObject(i).getJSONArray(
                                    "Answers")
                                    .getJSONObject(j).getString("CorrectAnswer"));
                            answer.setUserAnswer(questionsArr.getJSONObject(i).getJSONArray(
                                    "Answers")
                                    .getJSONObject(j).getString("UserAnswer"));
                            // This per-blank grade is the answer object's Grade key, not the
                            // question-level Grade read above.
                            answer.setGrade(questionsArr.getJSONObject(i).getJSONArray("Answers")
                                    .getJSONObject(j).getInt("Grade"));
                            answers.add(answer);
                        }
                        ((CompleteQuestion) question).setAnswers(answers);
                        break;
                    // Matching questions skip the image keys and read two separate arrays instead
                    // of Answers.
                    case QuestionBase.MATCHING:
                        question = new MatchingQuestion();
                        question.setType(questionsArr.getJSONObject(i).getInt("Type"));
                        question.setGrade(questionsArr.getJSONObject(i).getInt("Grade"));
                        question.setOrder(questionsArr.getJSONObject(i).getInt("Order"));
                        question.setUserScore(
                                questionsArr.getJSONObject(i).getDouble("UserScore"));
                        question.setQuestionTitle(
                                questionsArr.getJSONObject(i).getString("QuestionTitle")
                        );
                        try {
                            question.setMediaType(
                                    questionsArr.getJSONObject(i).getString("MediaType")
                            );
                        } catch (Exception e) {
                            LOG.warn("error parsing mediaType ", e);
                        }
                        try {
                            question.setMediaThumb(
                                    questionsArr.getJSONObject(i).getString("MediaThumbnail")
                            );
                        } catch (Exception e) {
                            LOG.warn("error parsing mediaThumbnail ", e);
                        }
                        try {
                            question.setMediaLink(
                                    questionsArr.getJSONObject(i).getString("MediaLink")
                            );
                        } catch (Exception e) {
                            LOG.warn("error parsing mediaLink ", e);
                        }

                        // The first column holds plain strings. The second column holds answer
                        // objects that carry their own ordering.
                        ArrayList<String> firstCol = new ArrayList<>();
                        ArrayList<MatchingQuestion.MatchingAnswer> secondCol = new ArrayList<>();

                        for (int j = 0; j < questionsArr.getJSONObject(i).getJSONArray(
                                "FirstColumn").length(); j++) {
                            // get(j).toString() accepts any JSON value, so a number 3 is stored as
                            // "3" and a nested object as its JSON text.
                            firstCol.add(questionsArr.getJSONObject(i)
                                    .getJSONArray("FirstColumn").get(j).toString());
                        }
                        // SecondColumn is required. Each element must be an object with Text,
                        // CorrectOrder and UserOrder.
                        for (int j = 0; j < questionsArr.getJSONObject(i).getJSONArray(
                                "SecondColumn").length(); j++) {
                            MatchingQuestion.MatchingAnswer matchAnswer =
                                    Objects.requireNonNull((MatchingQuestion) question).new
                                            MatchingAnswer();
                            matchAnswer.setText(
                                    questionsArr.getJSONObject(i).getJSONArray("SecondColumn")
                                            .getJSONObject(j).getString("Text"));
                            // CorrectOrder and UserOrder record this entry's correct and chosen
                            // positions, in the same way sequence items do.
                            matchAnswer.setCorrectOrder(
                                    questionsArr.getJSONObject(i).getJSONArray("SecondColumn")
                                            .getJSONObject(j).getInt("CorrectOrder")
                            );
                            matchAnswer.setUserOrder(
                                    questionsArr.getJSONObject(i).getJSONArray("SecondColumn")
                                            .getJSONObject(j).getInt("UserOrder")
                            );
                            secondCol.add(matchAnswer);
                        }

                        ((MatchingQuestion) question).setFirstColumn(firstCol);
                        ((MatchingQuestion) question).setSecondColumn(secondCol);
                        break;
                    // An unknown Type is logged with its index and the entry is dropped. Parsing
                    // then continues with the next element.
                    default:
                        LOG.warn("skipping question with unknown type at index " + i);
                        // continue, not break, so an unknown entry never reaches the QuestionAim
                        // step or the add below. A break here would add the previous question a
                        // second time.
                        continue;
                }
                // QuestionAim sits inside a nested QuestionInfo object. If either the object or
                // the key is missing, a warning is logged and the aim is left unset, while the
                // question is still added.
                try {
                    question.setQuestionAim(
                            questionsArr.getJSONObject(i).getJSONObject("QuestionInfo")
                                    .getString("QuestionAim"));
                } catch (Exception e) {
                    LOG.warn("error parsing QuestionAim ", e);
                }
                questionsList.add(question);

            }
            // Reached only when every question parsed without a JSONException.
            quiz.setQuestions(questionsList);

        } catch (JSONException e) {
            // Only JSONException is caught here. Other exceptions, such as a null json argument,
            // propagate to the caller.
            LOG.warn("Error wrapping CurrentQuiz", e);
        }
        // Returns the quiz, which may be only partly filled.
        return quiz;
    }

    /**
     * Serializes a CurrentQuiz with the same top-level and per-question keys that wrapCurrentQuiz
     * reads. It also adds a settings array that the parser does not read. The result is non-null
     * unless constructing the JSONObject itself throws.
     */
    public static JSONObject wrapQuizToJSON(CurrentQuiz currentQuiz) {

        // Assigned as the first step in the try. After that, a failing put still returns the
        // partly filled object, not null.
        JSONObject quizJObject = null;

        try {
            quizJObject = new JSONObject();

            // Each key here matches the one wrapCurrentQuiz reads, so changing a name on one side
            // breaks the round trip.
            quizJObject.put("QuizName", currentQuiz.getQuizName());
            quizJObject.put("QuizTime",currentQuiz.getQuizTime());
            quizJObject.put("QuizDeadline", currentQuiz.getQuizDeadline());
            quizJObject.put("QuizStartDate", currentQuiz.getQuizStartDate());
            // QuizWeight is always written, even though the parser treats it as optional.
            quizJObject.put("QuizWeight",currentQuiz.getQuizWeight());
            quizJObject.put("QuizPassingScore", currentQuiz.getQuizPassingScore());
            quizJObject.put("ViewModelAnswers",currentQuiz.isViewModelAnswers());
            quizJObject.put("RandomizeQuestions", currentQuiz.isRandomizeQuestions());
            quizJObject.put("ResultsPublic", currentQuiz.isAreResultsPublic());
            quizJObject.put("DisplayResults", currentQuiz.isDisplayResults());
            quizJObject.put("TotalGrade", currentQuiz.getTotalGrade());
            // The helper catches its own JSONException, so a failure inside a question yields a
            // shorter Questions array instead of aborting this method.
            quizJObject.put("Questions",
                    wrapQuestionsListToJSON(currentQuiz.getQuestions()));

            //settings
            JSONArray settings = new JSONArray();
            // Settings repeats four quiz values as key/value objects under different names:
            // PassingScore for QuizPassingScore and QuizGrade for TotalGrade. For example, a total
            // grade of 20 becomes {"key":"QuizGrade","value":20}.
            JSONObject jobj = new JSONObject();
            jobj.put("key", "QuizWeight");
            jobj.put("value", currentQuiz.getQuizWeight());
            settings.put(jobj);
            JSONObject jobj1 = new JSONObject();
            jobj1.put("key", "PassingScore");
            jobj1.put("value", currentQuiz.getQuizPassingScore());
            settings.put(jobj1);
            JSONObject jobj2 = new JSONObject();
            jobj2.put("key", "QuizGrade");
            jobj2.put("value", currentQuiz.getTotalGrade());
            settings.put(jobj2);
            JSONObject jobj3 = new JSONObject();
            jobj3.put("key", "QuizName");
            jobj3.put("value", currentQuiz.getQuizName());
            settings.put(jobj3);
            // Settings is added last, after Questions, so a failure in the settings block still
            // leaves the questions in the returned object.
            quizJObject.put("settings", settings);
        } catch (JSONException e) {
            // The failure is printed to standard error, and the partly built object is still
            // returned below.
            e.printStackTrace();
        }
        // Logs the whole quiz JSON at debug level, including any question image strings.
        LOG.debug("Quinlan, jsonQuiz " + quizJObject);
        // Returns the quiz JSON, which may be partly filled if a put failed.
        return quizJObject;
    }

    /**
     * Writes the common question fields for every entry, then adds type-specific answer keys
     * chosen by getType. The keys mirror the ones wrapCurrentQuiz reads, so that its output parses
     * back. A null list is not handled here and fails with an exception other than JSONException.
     */
    private static JSONArray wrapQuestionsListToJSON(List<QuestionBase> questionsList) {
        JSONArray questionsJSON = new JSONArray();
        try {
            // Questions are written in list order. Their Order values are copied as they are and
            // not used for sorting.
            for (int i = 0; i < questionsList.size(); i++) {

                JSONObject jobj = new JSONObject();
                // These common fields are written for every type, including the image keys that
                // the parser reads only for true/false, multiple-choice and single-choice
                // questions.
                jobj.put("QuestionTitle", questionsList.get(i).getQuestionTitle());
                jobj.put("UserScore", questionsList.get(i).getUserScore());
                jobj.put("Type", questionsList.get(i).getType());
                jobj.put("Grade", questionsList.get(i).getGrade());
                jobj.put("Order", questionsList.get(i).getOrder());
                // In org.json, put with a null value removes the key instead of storing null, so
                // unset media or image fields are simply absent from the output.
                jobj.put("MediaType", questionsList.get(i).getMediaType());
                jobj.put("MediaThumbnail", questionsList.get(i).getMediaThumb());
                jobj.put("questionImg", questionsList.get(i).getQuestionImgAsString());
                jobj.put("downSampleCount", questionsList.get(i).getDownSamplingIterationsCount());
                jobj.put("MediaLink", questionsList.get(i).getMediaLink());

                // QuestionAim is nested in a QuestionInfo object, matching the path the parser
                // reads.
                JSONObject qInfo = new JSONObject();
                qInfo.put("QuestionAim", questionsList.get(i).getQuestionAim());
                jobj.put("QuestionInfo", qInfo);

                // for answers
                switch (questionsList.get(i).getType()) {
                    // True/false writes the single user answer and each option's Text and
                    // IsCorrect.
                    case QuestionBase.TRUE_FALSE:
                        jobj.put("UserAnswer", ((TrueOrFalseQuestion) questionsList.get(i)).getUserAnswer());

                        JSONArray answersArr = new JSONArray();
                        // This first instance is never used, because the loop replaces it before
                        // the first put.
                        JSONObject answerJObj = new JSONObject();

                        for (int j = 0; j < ((TrueOrFalseQuestion) questionsList.get(i)).getAnswers().size(); j++) {
                            // A new object for each answer is required. Reusing one object would
                            // put the same instance into the array repeatedly, so every element
                            // would show the last answer's values.
                            answerJObj = new JSONObject();
                            answerJObj.put("Text",
                                    ((TrueOrFalseQuestion) questionsList.get(i)).getAnswers().get(j).getText());
                            answerJObj.put("IsCorrect",
                                    ((TrueOrFalseQuestion) questionsList.get(i)).getAnswers().get(j).isCorrect());
                            answersArr.put(answerJObj);
                        }
                        jobj.put("Answers", answersArr);
                        break;
                    // Multiple choice stores getUserAnswers under the UserAnswer key, which is the
                    // key the parser reads back into setUserAnswers.
                    case QuestionBase.MCQ:
                        jobj.put("UserAnswer", ((MultipleChoiceQuestion) questionsList.get(i)).getUserAnswers());

                        JSONArray answersArr2 = new JSONArray();
                        JSONObject answerObj = new JSONObject();

                        for (int j = 0; j < ((MultipleChoiceQuestion) questionsList.get(i)).getAnswers().size(); j++) {
                            answerObj = new JSONObject();
                            answerObj.put("Text",
                                    ((MultipleChoiceQuestion) questionsList.get(i)).getAnswers().get(j).getText());
                            answerObj.put("IsCorrect",
                                    ((MultipleChoiceQuestion) questionsList.get(i)).getAnswers().get(j).isCorrect());
                            // AnswerGrade is written for each option so the per-option grades
                            // survive a round trip.
                            answerObj.put("AnswerGrade",
                                    ((MultipleChoiceQuestion) questionsList.get(i)).getAnswers().get(j).getGrade());
                            answersArr2.put(answerObj);
                        }
                        jobj.put("Answers", answersArr2);

                        break;
                    // Single choice writes the same keys as true/false.
                    case QuestionBase.SINGLE_CHOICE: //single choice
                        jobj.put("UserAnswer", ((SingleChoiceQuestion) questionsList.get(i)).getUserAnswer());

                        JSONArray answersArr4 = new JSONArray();
                        JSONObject singleAnswerObj = new JSONObject();

                        for (int j = 0; j < ((SingleChoiceQuestion) questionsList.get(i)).getAnswers().size(); j++) {
                            singleAnswerObj = new JSONObject();
                            singleAnswerObj.put("Text",
                                    ((SingleChoiceQuestion) questionsList.get(i)).getAnswers().get(j).getText());
                            singleAnswerObj.put("IsCorrect",
                                    ((SingleChoiceQuestion) questionsList.get(i)).getAnswers().get(j).isCorrect());
                            answersArr4.put(singleAnswerObj);
                        }
                        jobj.put("Answers", answersArr4);
                        break;
                    // Sequence writes no UserAnswer key. Each item's UserOrder carries the user's
                    // ordering.
                    case QuestionBase.SEQUENCE: // sequence question
                        JSONArray answersArr3 = new JSONArray();
                        JSONObject answerJObj3 = new JSONObject();

                        for (int j = 0; j < ((SequenceQuestion) questionsList.get(i)).getAnswers().size(); j++) {
                            answerJObj3 = new JSONObject();
                            answerJObj3.put("Text",
                                    ((SequenceQuestion) questionsList.get(i)).getAnswers().get(j).getText());
                            answerJObj3.put("CorrectOrder",
                                    ((SequenceQuestion) questionsList.get(i)).getAnswers().get(j).getCorrectOrder());
                            answerJObj3.put("UserOrder",
                                    ((SequenceQuestion) questionsList.get(i)).getAnswers().get(j).getUserOrder());

                            answersArr3.put(answerJObj3);
                        }
                        jobj.put("Answers", answersArr3);
                        break;
                    // Essay writes only the user's text and no Answers array.
                    case QuestionBase.ESSAY:  // essay question
                        jobj.put("UserAnswer", ((EssayQuestion) questionsList.get(i)).getUserAnswer());
                        break;
                    // Complete writes AutoGraded and a per-blank Answers array. Each blank carries
                    // its own user answer, so there is no top-level UserAnswer.
                    case QuestionBase.COMPLETE: // complete question
                        jobj.put("AutoGraded", ((CompleteQuestion) questionsList.get(i)).isAutomaticallyGraded());
                        
                        JSONArray answersArr5 = new JSONArray();
                        JSONObject completeAnswerObj = new JSONObject();

                        for (int j = 0; j < ((CompleteQuestion) questionsList.get(i)).getAnswers().size(); j++) {
                            completeAnswerObj = new JSONObject();
                            completeAnswerObj.put("Text",
                                    ((CompleteQuestion) questionsList.get(i)).getAnswers().get(j).getText());
                            completeAnswerObj.put("CorrectAnswer",
                                    ((CompleteQuestion) questionsList.get(i)).getAnswers().get(j).getCorrectAnswer());
                            completeAnswerObj.put("UserAnswer",
                                    ((CompleteQuestion) questionsList.get(i)).getAnswers().get(j).getUserAnswer());
                            completeAnswerObj.put("Grade",
                                    ((CompleteQuestion) questionsList.get(i)).getAnswers().get(j).getGrade());
                            answersArr5.put(completeAnswerObj);
                        }
                        jobj.put("Answers", answersArr5);
                        break;
                    // Matching writes FirstColumn as plain values and SecondColumn as objects with
                    // Text, CorrectOrder and UserOrder.
                    case QuestionBase.MATCHING: // matching question
                        JSONArray firstCol = new JSONArray();
                        JSONArray secondCol = new JSONArray();

                        // A null column is written as an empty array, not omitted, so the parser
                        // still finds both required keys.
                        if (((MatchingQuestion) questionsList.get(i)).getFirstColumn() != null) {
                            for (int j = 0; j < ((MatchingQuestion)
                                    questionsList.get(i)).getFirstColumn().size(); j++) {
                                firstCol.put(((MatchingQuestion)
                                        questionsList.get(i)).getFirstColumn().get(j));
                            }
                        }
                        if (((MatchingQuestion) questionsList.get(i)).getSecondColumn() != null) {
                            JSONObject matchAnswer = new JSONObject();

                            for (int j = 0; j < ((MatchingQuestion)
                                    questionsList.get(i)).getSecondColumn().size(); j++) {
                                matchAnswer = new JSONObject();
                                matchAnswer.put("Text",
                                        ((MatchingQuestion)
                                                questionsList.get(i)).getSecondColumn().get(j).getText());
                                matchAnswer.put("CorrectOrder",
                                        ((MatchingQuestion)
                                                questionsList.get(i)).getSecondColumn().get(j).getCorrectOrder());
                                matchAnswer.put("UserOrder",
                                        ((MatchingQuestion)
                                                questionsList.get(i)).getSecondColumn().get(j).getUserOrder());
                                secondCol.put(matchAnswer);
                            }
                        }
                        // Both keys are always added for a matching question, even when the
                        // columns are null or empty.
                        jobj.put("FirstColumn", firstCol);
                        jobj.put("SecondColumn", secondCol);
                        break;
                    // An unknown type keeps only the common fields. The parser, by contrast, drops
                    // such entries when reading them back.
                    default:
                        break;
                }

                // The question is appended only after all its fields were put. A question whose
                // put threw is left out entirely.
                questionsJSON.put(jobj);
            }
        } catch (JSONException e) {
            // Stops at the first failing question. The questions already appended remain in the
            // returned array.
            LOG.error("Error wrapping QuestionsList to json ", e);
        }
        // Logs the complete questions array at debug level, including image strings.
        LOG.debug("Quinlan, returning json questions " + questionsJSON);
        // Returns the array, which is empty for an empty list and may be shorter than the input if
        // a put failed.
        return questionsJSON;
    }
}
