/*
 * Checks GroupUnitSortProperties lists against a temporary workspace: a key that was never set
 * gives null, and a stored value comes back as a single element.
 */
package jp.brisalor.cam.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.brisalor.cam.ui.swing.Main;

/** GroupUnitSort.properties lists: a missing key or a missing separator entry. */
class GroupUnitSortPropertiesTest {
	@TempDir
	Path dir;

	@Test
	void listOfAMissingKeyIsNullAndWithoutSeparatorTheValueIsWhole() throws Exception {
		// The workspace is pointed at the temporary folder, and its config folder is created,
		// before any property is set.
		Main.getInstance().workSpacePath = dir.toString();
		Files.createDirectory(dir.resolve("config"));
		GroupUnitSortProperties.setProperty("営業部", "1,2");
		assertNull(GroupUnitSortProperties.getPropertyList("総務部"));
		// The comma in "1,2" does not split the value here, so the list holds exactly one element
		// with the whole text.
		assertArrayEquals(new String[] { "1,2" }, GroupUnitSortProperties.getPropertyList("営業部"));
	}
}
