/*
 * Unit tests for small helpers: DateUtility's English and Polish formats and its after comparison,
 * PasswordContainer's encode and decode round trip, and JsonContainer's typed getters, which must
 * throw JsResponseException for a value of the wrong JSON type.
 */
package Application;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import javax.json.Json;

import org.junit.jupiter.api.Test;

class HelpersTest {
	@Test
	void englishDateSuffixes() {
		// Days show two digits plus a suffix; 11, 12 and 13 take th although they end in 1, 2 and
		// 3, while 21 to 23 and 31 take st, nd and rd.
		String[] expected = {"01st", "02nd", "03rd", "04th", "11th", "12th", "13th", "21st", "22nd", "23rd", "31st"};
		int[] days = {1, 2, 3, 4, 11, 12, 13, 21, 22, 23, 31};
		for(int i = 0; i < days.length; i++)
			assertEquals("May " + expected[i] + ", 2016", new DateUtility(2016, 5, days[i]).getEnglishDateFormat());
		assertEquals("11.04.2016", new DateUtility(2016, 4, 11).getPolishDateFormat());
	}
	
	@Test
	void dateAfter() {
		// An equal date counts as after, so after means on or after.
		assertTrue(new DateUtility(2016, 4, 11).after(new DateUtility(2016, 4, 11)));
		assertTrue(new DateUtility(2017, 1, 1).after(new DateUtility(2016, 12, 31)));
		assertFalse(new DateUtility(2016, 4, 10).after(new DateUtility(2016, 4, 11)));
	}
	
	@Test
	void passwordRoundTrip() {
		// Non-ASCII letters must survive the round trip, and the encoded text must differ from the
		// plain one.
		char[] password = "zażółć gęślą jaźń".toCharArray();
		PasswordContainer container = new PasswordContainer(password);
		assertNotEquals(new String(password), container.getEncodedPassword());
		assertArrayEquals(password, new PasswordContainer(container.getEncodedPassword()).getDecodedPassword());
		// An empty encoded string decodes to a one-element array holding char 0, not to an empty
		// array.
		assertArrayEquals(new char[1], new PasswordContainer("").getDecodedPassword());
	}
	
	@Test
	void jsonContainerRefusesWrongTypes() throws Exception {
		// One member for each getter: number, string, nested object and array; each getter is then
		// called on a member of another type.
		JsonContainer json = new JsonContainer(Json.createReader(new StringReader("{\"n\":1,\"s\":\"x\",\"a\":[],\"o\":{\"n\":2}}")).readObject());
		assertEquals(1, json.getInt("n"));
		assertEquals("x", json.getString("s"));
		assertEquals(2, json.getJsonObject("o").getInt("n"));
		assertEquals(0, json.getArray("a").size());
		assertThrows(JsResponseException.class, () -> json.getInt("s"));
		assertThrows(JsResponseException.class, () -> json.getString("n"));
		assertThrows(JsResponseException.class, () -> json.getArray("o"));
		assertThrows(JsResponseException.class, () -> json.getJsonObject("a"));
	}
}
