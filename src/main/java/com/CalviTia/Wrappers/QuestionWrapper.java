/*
 * Converts quiz questions between JSON and Question entities: wrapQuestions reads one object and
 * stores its numbers as strings, and wrapQuestionsListToJSON writes a list back, parsing those
 * strings into numbers again. Reading logs failures and returns the partial question; writing
 * prints a JSONException and returns the array built so far.
 */
package com.CalviTia.Wrappers;

import com.CalviTia.Entities.Question;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuestionWrapper {

    static final Logger LOG = LoggerFactory.getLogger(QuestionWrapper.class);

    /**
     * Convert JSONObject to Question Object
     *
     * @param json question JSON object
     * @return question
     */

    public static Question wrapQuestions(JSONObject json) {
        LOG.trace(String.format("wrapQuestions started, wrappping questions"));
        Question question = new Question();
        try {

            question.setQuestionTitle(json.getString("questionTitle"));
            question.setQuestionType(String.valueOf(json.getInt("type")));

            // userScore is read as a double, so a score of 7 becomes "7.0"; type and grade are
            // read as ints.
            question.setUserScore(String.valueOf(json.getDouble("userScore")));
            question.setQuestionGrade(String.valueOf(json.getInt("grade")));
            JSONArray arr = json.getJSONArray("answers");
            ArrayList<String> answers = new ArrayList<>();

            for (int i = 0; i < arr.length(); i++) {
                answers.add(arr.getString(i));
            }
            question.setAnswers(answers);

            // get throws JSONException when the key is absent, so a question without autoGraded
            // ends in the catch with every earlier field already set and autoGraded left as it
            // was.
            if (json.get("autoGraded") != null)
                question.setAutoGraded(json.getBoolean("autoGraded"));

        } catch (JSONException e) {
            LOG.warn("warning", e);
        } catch (Exception e) {
            LOG.warn("warning", e);
        }

        return question;
    }

    /**
     * Writes title, score, type, grade and answers, and autoGraded for complete questions. An
     * empty list gives an empty array.
     */
    public static JSONArray wrapQuestionsListToJSON(List<Question> questionsList) {

        JSONArray questionsJSON = new JSONArray();

        try {
            // Score, type and grade must parse as numbers. Text that does not parse, or a null
            // score, throws an unchecked exception that is not a JSONException, so it escapes this
            // method. A stored "7.0" goes out as 7.0 and a type of "3" as 3.
            for (int i = 0; i < questionsList.size(); i++) {
                JSONObject jobj = new JSONObject();
                jobj.put("questionTitle", questionsList.get(i).getQuestionTitle());
                jobj.put("userScore", Double.parseDouble(questionsList.get(i).getUserScore()));
                jobj.put("type", Integer.parseInt(questionsList.get(i).getQuestionType()));
                jobj.put("grade", Integer.parseInt(questionsList.get(i).getQuestionGrade()));

                JSONArray answersArr = new JSONArray();
                // Answers are copied in list order as strings.
                for (int j = 0; j < questionsList.get(i).getAnswers().size(); j++) {
                    answersArr.put(questionsList.get(i).getAnswers().get(j));

                }

                jobj.put("answers", answersArr);
                // autoGraded goes back for complete questions, as QuizManager first wrote it.
                if (jobj.getInt("type") == 6) {
                    jobj.put("autoGraded", questionsList.get(i).isAutoGraded());
                }
                questionsJSON.put(jobj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return questionsJSON;
    }

}
