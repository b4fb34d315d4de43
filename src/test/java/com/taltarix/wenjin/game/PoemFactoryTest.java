/*
 * Checks the quiz items built from the copied poem database over ten rounds. For line, title and
 * author questions, the hidden part of the question must equal the option at the answer position,
 * and the three options must be distinct. Titles hide position 5 and authors position 4. A line
 * item built with false carries its answer first.
 */
package com.taltarix.wenjin.game;

import static org.junit.Assert.assertEquals;

import com.taltarix.wenjin.WenjinTestCase;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class PoemFactoryTest extends WenjinTestCase {

	@Test
	public void eachQuestionHidesItsAnswerAmongThreeDistinctOptions() throws Exception {
		copyDatabase();
		PoemFactory factory = PoemFactory.getInstance(app);
		for (int n = 0; n < 10; n++) {
			PoemFactory.PoemGameItem[] items = { factory.getPoemLine(true), factory.getPoemName(true),
					factory.getPoemAuthor(true) };
			for (PoemFactory.PoemGameItem item : items) {
				String[] options = item.getAnswer();
				assertEquals(item.getQuestion()[item.getQuesPosi()], options[item.getAnswerPosi()]);
				assertEquals(3, new HashSet<String>(Arrays.asList(options)).size());
			}
			assertEquals(5, items[1].getQuesPosi());
			assertEquals(4, items[2].getQuesPosi());
			PoemFactory.PoemGameItem spoken = factory.getPoemLine(false);
			assertEquals(spoken.getQuestion()[spoken.getQuesPosi()], spoken.getAnswer()[0]);
		}
	}
}
