package com.CalviTia.Quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A quiz with one question of each type, written by wrapQuizToJSON and read back by
 * wrapCurrentQuiz, comes back whole, unanswered questions included.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrentQuizWrapperTest {

    private static <Q extends QuestionBase> Q base(Q q, int type, String title) {
        q.setType(type);
        q.setOrder(type - 1);
        q.setGrade(type * 10);
        q.setQuestionTitle(title);
        return q;
    }

    @Test
    public void quizWithEveryQuestionTypeSurvivesWriteAndRead() throws Exception {
        TrueOrFalseQuestion tf = base(new TrueOrFalseQuestion(), QuestionBase.TRUE_FALSE, "Sky is blue");
        TrueOrFalseQuestion.TrueOrFalseAnswer t = tf.new TrueOrFalseAnswer();
        t.setText("True");
        t.setCorrect(true);
        TrueOrFalseQuestion.TrueOrFalseAnswer f = tf.new TrueOrFalseAnswer();
        f.setText("False");
        tf.getAnswers().add(t);
        tf.getAnswers().add(f);
        tf.setUserAnswer("True");
        tf.setUserScore(10);
        tf.setQuestionImgAsString("aW1n");
        tf.setDownSamplingIterationsCount(2);
        tf.setQuestionAim("colours");

        MultipleChoiceQuestion mcq = base(new MultipleChoiceQuestion(), QuestionBase.MCQ, "Primes");
        MultipleChoiceQuestion.MCQAnswer two = mcq.new MCQAnswer();
        two.setText("2");
        two.setCorrect(true);
        two.setGrade(20);
        MultipleChoiceQuestion.MCQAnswer four = mcq.new MCQAnswer();
        four.setText("4");
        four.setGrade(-5);
        mcq.getAnswers().add(two);
        mcq.getAnswers().add(four);
        mcq.setUserAnswers("2,4");

        SingleChoiceQuestion single = base(new SingleChoiceQuestion(), QuestionBase.SINGLE_CHOICE, "Capital");
        SingleChoiceQuestion.SingleChoiceAnswer paris = single.new SingleChoiceAnswer();
        paris.setText("Paris");
        paris.setCorrect(true);
        single.getAnswers().add(paris);

        SequenceQuestion seq = base(new SequenceQuestion(), QuestionBase.SEQUENCE, "Order");
        ArrayList<SequenceQuestion.SequenceAnswer> steps = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            SequenceQuestion.SequenceAnswer step = seq.new SequenceAnswer();
            step.setText("step" + i);
            step.setCorrectOrder(i);
            step.setUserOrder(1 - i);
            steps.add(step);
        }
        seq.setAnswers(steps);

        EssayQuestion essay = base(new EssayQuestion(), QuestionBase.ESSAY, "Describe");

        CompleteQuestion complete = base(new CompleteQuestion(), QuestionBase.COMPLETE, "A __f1__ day");
        complete.setAutomaticallyGraded(false);
        CompleteQuestion.CompleteAnswer blank = complete.new CompleteAnswer();
        blank.setText("__f1__");
        complete.getAnswers().add(blank);

        MatchingQuestion matching = base(new MatchingQuestion(), QuestionBase.MATCHING, "Match");
        matching.getFirstColumn().add("cat");
        MatchingQuestion.MatchingAnswer meow = matching.new MatchingAnswer();
        meow.setText("meow");
        matching.getSecondColumn().add(meow);

        CurrentQuiz quiz = new CurrentQuiz();
        quiz.setQuizName("All types");
        quiz.setQuizTime(30);
        quiz.setQuizPassingScore(50);
        quiz.setDisplayResults(true);
        quiz.setTotalGrade(280);
        quiz.getQuestions().add(tf);
        quiz.getQuestions().add(mcq);
        quiz.getQuestions().add(single);
        quiz.getQuestions().add(seq);
        quiz.getQuestions().add(essay);
        quiz.getQuestions().add(complete);
        quiz.getQuestions().add(matching);

        String stored = CurrentQuizWrapper.wrapQuizToJSON(quiz).toString();
        CurrentQuiz back = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(stored));

        assertEquals("All types", back.getQuizName());
        assertEquals(30, back.getQuizTime());
        assertEquals(280, back.getTotalGrade());
        assertTrue(back.isDisplayResults());
        assertEquals(7, back.getQuestions().size());
        for (int i = 0; i < 7; i++) {
            QuestionBase q = back.getQuestions().get(i);
            assertEquals(i + 1, q.getType());
            assertEquals(i, q.getOrder());
            assertEquals((i + 1) * 10, q.getGrade());
            assertEquals(quiz.getQuestions().get(i).getQuestionTitle(), q.getQuestionTitle());
        }

        TrueOrFalseQuestion tfBack = (TrueOrFalseQuestion) back.getQuestions().get(0);
        assertEquals("True", tfBack.getUserAnswer());
        assertEquals(10.0, tfBack.getUserScore(), 0);
        assertEquals("aW1n", tfBack.getQuestionImgAsString());
        assertEquals(2, tfBack.getDownSamplingIterationsCount());
        assertEquals("colours", tfBack.getQuestionAim());
        assertEquals("False", tfBack.getAnswers().get(1).getText());
        assertTrue(tfBack.getAnswers().get(0).isCorrect());
        assertFalse(tfBack.getAnswers().get(1).isCorrect());

        MultipleChoiceQuestion mcqBack = (MultipleChoiceQuestion) back.getQuestions().get(1);
        assertEquals("2,4", mcqBack.getUserAnswers());
        assertEquals(20, mcqBack.getAnswers().get(0).getGrade());
        assertEquals(-5, mcqBack.getAnswers().get(1).getGrade());
        assertTrue(mcqBack.getAnswers().get(0).isCorrect());

        SingleChoiceQuestion singleBack = (SingleChoiceQuestion) back.getQuestions().get(2);
        assertEquals("", singleBack.getUserAnswer());
        assertEquals("Paris", singleBack.getAnswers().get(0).getText());
        assertTrue(singleBack.getAnswers().get(0).isCorrect());

        SequenceQuestion seqBack = (SequenceQuestion) back.getQuestions().get(3);
        assertEquals("step1", seqBack.getAnswers().get(1).getText());
        assertEquals(1, seqBack.getAnswers().get(1).getCorrectOrder());
        assertEquals(0, seqBack.getAnswers().get(1).getUserOrder());

        assertEquals("", ((EssayQuestion) back.getQuestions().get(4)).getUserAnswer());

        CompleteQuestion completeBack = (CompleteQuestion) back.getQuestions().get(5);
        assertFalse(completeBack.isAutomaticallyGraded());
        assertEquals("__f1__", completeBack.getAnswers().get(0).getText());
        assertEquals("", completeBack.getAnswers().get(0).getCorrectAnswer());
        assertEquals("", completeBack.getAnswers().get(0).getUserAnswer());

        MatchingQuestion matchingBack = (MatchingQuestion) back.getQuestions().get(6);
        assertEquals("cat", matchingBack.getFirstColumn().get(0));
        assertEquals("meow", matchingBack.getSecondColumn().get(0).getText());
        assertEquals(-1, matchingBack.getSecondColumn().get(0).getUserOrder());
    }
}
