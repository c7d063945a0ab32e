package test.ca.pelvirex.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.xml.io.ClassTransformer;

import java.util.Calendar;

import org.junit.Test;

/** The Tutorial's annotations and fromXML runs, on its SampleObject. */
public class TutorialTest {
	@Test
	public void sampleObjectWrittenAsDeclaredAndReadBack() {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(1974, Calendar.MAY, 20);
		SampleObject so = new SampleObject("Jane", "Doe", cal.getTime());
		String xml = new ClassTransformer(so).toString();
		assertTrue(xml, xml.startsWith("<?xml") && xml.contains("<a-sample-object ") && xml.contains(" age=\"")
				&& xml.contains(" birthDate=\"" + cal.getTimeInMillis() + "\""));
		assertTrue(xml, xml.contains("<firstName>Jane</firstName><lastName>Doe</lastName>"
				+ "Jane Doe was born Monday 20 of May, 1974 and is "));

		Object back = new ClassTransformer(SampleObject.class).from(xml);
		assertEquals(so.toString(), back.toString());
		assertEquals(xml, new ClassTransformer(back).toString());
	}
}
