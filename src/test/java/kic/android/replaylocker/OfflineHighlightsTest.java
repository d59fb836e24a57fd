/*
 * Builds event folders and clips on the device with EventFiles, opens My Highlights under
 * Robolectric, and checks the event listing and an event's clip list. The tests act through the
 * UI: swipes reveal Delete, and taps toggle faves, camera thumbs and Sort. After each action the
 * test checks the files on disk as well as the rows. thumbPixel samples a row's first thumbnail,
 * so a camera switch shows as a changed pixel.
 */
package kic.android.replaylocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import kic.android.rl.RLTableView;
import kic.android.rl.RLTableView.RLTableRow;

/** My Highlights offline: the events on the device, and an event's clip list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineHighlightsTest
{
	@Test
	public void listsTheEventsAndASwipeDeletesOneAfterConfirmation() throws Exception
	{
		File finalEvent = EventFiles.event("2024-05-01", "Away @ Home", "Final");
		EventFiles.clip(finalEvent, "1000", "1", 5, 64, 48);
		EventFiles.clip(finalEvent, "1000", "2", 5, 64, 48);
		File semi = EventFiles.event("2024-04-20", "Reds @ Blues", "Semi");
		EventFiles.clip(semi, "2000", "new", 3, 64, 48);

		OfflineSpectatorActivity list = EventFiles.openMyHighlights();
		String shown = AppHost.texts(list).toString();
		assertTrue(shown, shown.contains("Away @ Home") && shown.contains("Reds @ Blues"));
		// Each row shows name, date and size in MB to one decimal place; clips this small round to
		// 0.0.
		assertTrue(shown, shown.contains("Final 2024-05-01 0.0 MB") && shown.contains("Semi 2024-04-20 0.0 MB"));
		// the thumbnail is made from the event's first clip and kept for the next listing
		assertTrue(new File(finalEvent, "thumbs/EventThumbImage.rlp").length() > 0);

		RLTableView table = EventFiles.find(list.getWindow().getDecorView(), RLTableView.class);
		// One row for each event folder.
		assertEquals(2, table.getChildCount());
		RLTableRow row = (RLTableRow) table.getChildAt(0);
		// fileInfo.path ends with a slash.
		assertEquals(finalEvent.getPath() + "/", row.fileInfo.path);
		assertNotNull(((ImageView) row.queen.getChildAt(0)).getDrawable());

		// Swipes 120 pixels; the clip-list tests swipe -120, the other way.
		EventFiles.swipe(row, 120);
		assertTrue(AppHost.runUntil(3000, () -> row.btnDelete.isShown()));
		assertEquals("the word on one line", 1, row.btnDelete.getLineCount());
		row.btnDelete.performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		assertTrue(finalEvent.exists());
		// The negative button is the one that confirms here; the deletion is waited for, not
		// assumed to be done at once.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(AppHost.runUntil(5000, () -> !finalEvent.exists()));
		// Only the Semi event's row remains.
		assertEquals(1, table.getChildCount());
		assertTrue(semi.exists());
	}

	static int thumbPixel(RLTableRow row)
	{
		Bitmap b = ((BitmapDrawable) row.thumbImage[0].getDrawable()).getBitmap();
		// Samples at three quarters of the width and height; a 64 by 48 bitmap would be read at
		// 48, 36.
		return b.getPixel(b.getWidth() * 3 / 4, b.getHeight() * 3 / 4);
	}

	@Test
	public void anEventListsItsClipsWithFavesSortCommentsDeleteAndCameraThumbs() throws Exception
	{
		File event = EventFiles.event("2024-05-01", "Away @ Home", "Final");
		File c1 = EventFiles.clip(event, "1000", "1", 5, 64, 48);
		File c2 = EventFiles.clip(event, "1000", "2", 5, 64, 48);
		EventFiles.clip(event, "2000", "new", 3, 64, 48);
		EventFiles.clip(event, "3000", "fave", 3, 64, 48);

		MovieListActivity list = EventFiles.openEvent(EventFiles.openMyHighlights(), event);
		// Null means no dialog at all was shown while the event opened.
		assertNull("no storage warning on a device with room", ShadowDialog.getLatestDialog());

		RLTableRow clip = EventFiles.row(list, "1000.1");
		assertNotNull(EventFiles.row(list, "2000.new"));
		assertNotNull(EventFiles.row(list, "3000.fave"));
		assertEquals("12:30:00 PM", clip.timeLabel.getText().toString());
		assertTrue(clip.sizeLabel.getText().toString(), clip.sizeLabel.getText().toString().startsWith("0.2 sec "));
		assertTrue(new File(clip.fileInfo.thumbPath[0]).length() > 0);
		int camera1 = thumbPixel(clip);

		// on phones a tap on the thumbnail shows the next camera's picture in every row
		EventFiles.tap(clip, 5, 5);
		AppHost.run(500);
		// cameraNumberForThumbs counts from 1, so one tap moves it to 2.
		assertEquals(2, list.cameraNumberForThumbs);
		assertNotEquals(camera1, thumbPixel(clip));

		// the fave icon renames the clip to .fave and back
		EventFiles.tap(clip.ivFave);
		assertTrue(new File(event, "1000.fave").exists() && !c1.exists());
		EventFiles.tap(clip.ivFave);
		assertTrue(c1.exists() && !new File(event, "1000.fave").exists());

		// a comment typed on a row is kept
		EditText note = EventFiles.find(clip, EditText.class);
		note.setText("great catch");
		// The Done action is what commits the comment.
		note.onEditorAction(EditorInfo.IME_ACTION_DONE);

		// Sort shows the faves only, then all again; the comment comes back with the row
		EventFiles.tap(list.findViewById(R.id.Sort));
		assertTrue(AppHost.runUntil(5000, () -> EventFiles.row(list, "1000.1") == null));
		assertNotNull(EventFiles.row(list, "3000.fave"));
		// The second tap waits until Sort is enabled again.
		assertTrue(AppHost.runUntil(3000, () -> list.findViewById(R.id.Sort).isEnabled()));
		EventFiles.tap(list.findViewById(R.id.Sort));
		assertTrue(AppHost.runUntil(5000, () -> EventFiles.row(list, "1000.1") != null));
		clip = EventFiles.row(list, "1000.1");
		assertEquals("great catch", EventFiles.find(clip, EditText.class).getText().toString());

		// a swipe offers Delete, which removes the clip with all its cameras and its thumbnail
		EventFiles.swipe(clip, -120);
		RLTableRow deleted = clip;
		// The thumbnail path is taken before the row's files are deleted.
		File thumb = new File(clip.fileInfo.thumbPath[0]);
		assertTrue(AppHost.runUntil(3000, () -> deleted.btnDelete.isShown()));
		clip.btnDelete.performClick();
		assertTrue(AppHost.runUntil(5000, () -> !c1.exists() && !c2.exists()));
		assertFalse(thumb.exists());
		assertNull(EventFiles.row(list, "1000.1"));
		assertTrue(new File(event, "3000.fave").exists());
	}

	@Test
	public void anEventsSizeCountsWhatItsSubfoldersHold() throws Exception
	{
		File event = EventFiles.event("2024-05-01", "Away @ Home", "Final");
		EventFiles.clip(event, "1000", "1", 1, 64, 48);
		new File(event, "data").mkdirs();
		// 1536 × 1024 bytes is 1.5 × 1024 × 1024, which the listing shows as 1.5 MB.
		new java.io.RandomAccessFile(new File(event, "data/big.bin"), "rw").setLength(1536 * 1024);

		String shown = AppHost.texts(EventFiles.openMyHighlights()).toString();
		assertTrue(shown, shown.contains("Final 2024-05-01 1.5 MB"));
	}

	@Test
	public void deletingTheLastFaveShowsNoFavorites() throws Exception
	{
		File event = EventFiles.event("2024-05-01", "Away @ Home", "Final");
		EventFiles.clip(event, "2000", "new", 3, 64, 48);
		File fave = EventFiles.clip(event, "3000", "fave", 3, 64, 48);
		MovieListActivity list = EventFiles.openEvent(EventFiles.openMyHighlights(), event);
		EventFiles.tap(list.findViewById(R.id.Sort));
		assertTrue(AppHost.runUntil(5000, () -> EventFiles.row(list, "2000.new") == null));

		RLTableRow row = EventFiles.row(list, "3000.fave");
		EventFiles.swipe(row, -120);
		assertTrue(AppHost.runUntil(3000, () -> row.btnDelete.isShown()));
		row.btnDelete.performClick();
		assertTrue(AppHost.runUntil(5000, () -> !fave.exists()));
		assertTrue(AppHost.texts(list).contains("No Favorites To Show"));
	}

	@Test
	public void theNewVideoAfterThePlayerPlaysOnceARunningReloadEnds() throws Exception
	{
		File event = EventFiles.event("2024-05-01", "Away @ Home", "Final");
		EventFiles.clip(event, "1000", "1", 5, 64, 48);
		MovieListActivity list = EventFiles.openEvent(EventFiles.openMyHighlights(), event);
		SeekVideoManagerActivity player = EventFiles.openClip(list, "1000.1");
		AppHost.controller(player).pause();
		// the player left for the new video (its "__new_video") while the list reloads
		list.getSharedPreferences("ml_sv.com", Context.MODE_PRIVATE).edit().putString("autoplay", "__new_video").commit();
		list.refreshFiles();
		// A result from the player arrives while the reload started above may still be running.
		list.onActivityResult(0, 104, null);
		AppHost.sleep(500);
		// The player is expected to be started again once the reload has ended.
		assertNotNull(EventFiles.next(SeekVideoManagerActivity.class, list));
	}
}
