package com.talnetix.blazingsouls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;

import com.google.android.vending.a.u;
import com.talnetix.ShadowNativeCalls;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

public class LicenceTest extends GameTest {
	static String entries(long mainSize, long patchSize) {
		return "FILE_URL1=http%3A%2F%2Fhost%2Fmain&FILE_NAME1=main.obb&FILE_SIZE1=" + mainSize
				+ "&FILE_URL2=http%3A%2F%2Fhost%2Fpatch&FILE_NAME2=patch.obb&FILE_SIZE2=" + patchSize;
	}

	@Test
	public void refusedCheckLeadsToTheLicenceDialogAndBit128ChecksAgain() throws Exception {
		start(true);
		assertEquals(1, calls("native1987").size());
		// The j stub refuses every check, and no checker is left held after that refusal.
		assertNull(game.licenseChecker);

		// A later refused check drops what a licensed one left.
		licensed(entries(1000, 200));
		// Counts the nativeA calls before the frame, so the check below can show that the recheck
		// made new calls.
		int obfuscated = calls("nativeA").size();
		frame(128);
		assertEquals(2, calls("native1987").size());
		assertTrue(calls("nativeA").size() > obfuscated);
		assertNull(game.licenseChecker);
		// The refusal from the recheck must drop the entries that licensed(entries(1000, 200))
		// stored.
		assertNull(game.getMainFileName());
		assertEquals(0, game.getMainFileSize());

		// GetNumeroDialog returns this value in the shadow, and the frame is expected to open the
		// Buy/Retry licence dialog.
		ShadowNativeCalls.dialogNumber = 2;
		frame(64);
		ShadowAlertDialog shown = Shadow.extract(dialog());
		assertEquals(game.getString(R.string.google_body), shown.getMessage());
		assertEquals("Buy", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("Retry", dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText());
	}

	@Test
	public void licensedAnswerTakesEachBranch() throws Exception {
		start(true);
		licensed(entries(1000, 200));
		assertEquals("http://host/main", game.getMainFileName());
		assertEquals(1000, game.getMainFileSize());
		assertNull(game.licenseChecker);
		assertArrayEquals(new Object[] {"policy", "arg"}, last("nativeRuaKillerApp"));
		// With no expansion file yet, the first licensed answer calls both native1977c and
		// native1966 once.
		assertEquals(1, calls("native1977c").size());
		assertEquals(1, calls("native1966").size());

		// Expansion present: native1966 alone.
		expansion(1171996672L);
		licensed(entries(1000, 200));
		assertEquals(1, calls("native1977c").size());
		assertEquals(2, calls("native1966").size());
		assertTrue(game.isExpansionPresent());
	}

	@Test
	public void licensedAnswerWithoutFilesShowsQuitRetry() throws Exception {
		start(true);
		// In the b stub, "" splits into one empty pair with no '=', so the answer names zero
		// entries. The test expects the game to treat this like a refusal: a second native1987
		// call and no native1966 call.
		licensed("");
		assertEquals(2, calls("native1987").size());
		assertTrue(calls("native1966").isEmpty());

		ShadowNativeCalls.dialogNumber = 2;
		frame(64);
		ShadowAlertDialog shown = Shadow.extract(dialog());
		assertEquals(game.getString(R.string.google_body2), shown.getMessage());
		// The positive button has empty text, so only quit and retry are offered.
		assertEquals(0, dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().length());
	}

	@Test
	public void applyExpansionFilesReportsTotalAndTakesLargerPatch() throws Exception {
		start(true);
		licensed(entries(1000, 200));
		game.applyExpansionFiles();
		// The total is 1000 + 200 = 1200. While the main file is the larger one, native1977b is
		// not called.
		assertArrayEquals(new Object[] {1200L}, last("native1977"));
		assertTrue(calls("native1977b").isEmpty());
		assertArrayEquals(new Object[] {0}, last("nativeSetNetworkTaskResult"));

		// Here the patch (1000) is larger than the main file (200). native1977b then gets the
		// patch's name, and obbFileName takes it, while the total is still 1200.
		licensed(entries(200, 1000));
		game.applyExpansionFiles();
		assertArrayEquals(new Object[] {"patch.obb"}, last("native1977b"));
		assertEquals("patch.obb", BlazingSouls.obbFileName);
		assertArrayEquals(new Object[] {1200L}, last("native1977"));
	}

	@Test
	public void stringObfuscatorSizesAndRefuses() {
		StringObfuscator obfuscator = new StringObfuscator();
		// Three characters give 80 characters out. The nativeA call gets the length 3 as its third
		// argument and a 32-byte first buffer.
		assertEquals(80, obfuscator.a("abc", "k").length());
		assertEquals(3, last("nativeA")[2]);
		assertEquals(32, ((byte[]) last("nativeA")[0]).length);
		// Forty characters give 96 characters out. The 17-character string below is refused for
		// its size.
		assertEquals(96, obfuscator.a("0123456789012345678901234567890123456789", "k").length());
		assertRefused(obfuscator, "0123456789abcdef0", "illegal string size");
		assertRefused(obfuscator, obfuscator.a("abc", "k"), "Checksum mismatch");
	}

	/**
	 * fail() throws AssertionError, not u, so the catch block can't hide a call to b that did not
	 * throw.
	 */
	private static void assertRefused(StringObfuscator obfuscator, String text, String message) {
		try {
			obfuscator.b(text, "k");
			fail();
		} catch (u e) {
			assertEquals(message, e.getMessage());
		}
	}
}
