/*
 * Runs the Tutorial in its "annotations" and "benchmark" modes through Jobs.run and checks their
 * printed output. It also checks that a SampleObject's age attribute counts only birthdays already
 * reached.
 */
package test.ca.pelvirex.xml;

import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.pelvirex.Jobs;
import ca.pelvirex.xml.io.ClassTransformer;

/** The Tutorial's annotations and benchmark runs, each in its own JVM. */
public class TutorialTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sampleObjectWrittenAsItsAnnotationsDeclare() throws Exception {
		String xml = Jobs.run(tmp.getRoot(), "", "test.ca.pelvirex.xml.Tutorial", "annotations");
		assertTrue(xml, xml.contains("<a-sample-object age=\"") && xml.contains(" birthDate=\"")
				&& xml.contains("<firstName>Jane</firstName><lastName>Doe</lastName>Jane Doe was born Monday 20 of May, 1974 and is "));
		String bench = Jobs.run(tmp.getRoot(), "", "test.ca.pelvirex.xml.Tutorial", "benchmark");
		assertTrue(bench, bench.contains("avg time of: "));
	}

	@Test
	public void ageCountsOnlyTheBirthdaysPassed() throws Exception {
		// A birth date 30 years before tomorrow means the 30th birthday is still a day away, so
		// the written age must be 29, not 30.
		Calendar born = Calendar.getInstance();
		born.add(Calendar.DAY_OF_MONTH, 1);
		born.add(Calendar.YEAR, -30);
		String xml = new ClassTransformer(new SampleObject("Jane", "Doe", born.getTime())).toString();
		assertTrue(xml, xml.contains(" age=\"29\""));
	}
}
