/*
 * Robolectric tests of the converter opened from the player. Each test writes a two-camera clip
 * with EventFiles, walks from the start screen through My Highlights to the player, opens
 * ConvertToVideoActivity for result and taps its buttons. Outputs are checked on external storage:
 * the mp4 through jcodec's demuxer and frame grabber, pictures through BitmapFactory. Conversion
 * runs in the background, so the tests poll getConvertStat with AppHost.runUntil.
 */
package kic.android.replaylocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.widget.Button;

import java.io.File;
import java.io.RandomAccessFile;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.ColorUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Save Video and Save Picture from the player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConvertTest
{
	/** The player of a clip of the frames from camera 1 and 2. */
	static SeekVideoManagerActivity openPlayer(int frames) throws Exception
	{
		// Both clips share base 1000; the player opens from the row named 1000.1, and its second
		// camera comes from 1000.2. Frames are 64 x 48 and 40 ms apart.
		File event = EventFiles.event("2024-05-01", "Away @ Home", "Final");
		EventFiles.clip(event, "1000", "1", frames, 64, 48);
		EventFiles.clip(event, "1000", "2", frames, 64, 48);
		MovieListActivity list = EventFiles.openEvent(EventFiles.openMyHighlights(), event);
		return EventFiles.openClip(list, "1000.1");
	}

	/** Save Video of the player's view: the converter opens. */
	static ConvertToVideoActivity openConvert(SeekVideoManagerActivity player)
	{
		// Calls the Save Video handler directly; the player starts the converter for result, and
		// EventFiles.next passes it to AppHost.startNextForResult.
		player.onConvert(null);
		ConvertToVideoActivity convert = (ConvertToVideoActivity) EventFiles.next(ConvertToVideoActivity.class, player);
		AppHost.run(500);
		return convert;
	}

	@Test
	public void savesTheClipAsAnMp4OfItsFramesAndAPicture() throws Exception
	{
		SeekVideoManagerActivity player = openPlayer(5);
		ConvertToVideoActivity convert = openConvert(player);
		File videos = new File(Environment.getExternalStorageDirectory(), "ReplayLocker/Video");
		File pictures = new File(Environment.getExternalStorageDirectory(), "ReplayLocker/Picture");

		EventFiles.tap(convert.findViewById(R.id.savePicture));
		File[] saved = pictures.listFiles();
		assertEquals(1, saved.length);
		BitmapFactory.Options size = new BitmapFactory.Options();
		// Reads only the header, which gives type and size without decoding pixels.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(saved[0].getPath(), size);
		assertEquals("image/jpeg", size.outMimeType);
		assertEquals(960, size.outWidth);
		// After one save the picture button is expected to be disabled.
		assertFalse(convert.findViewById(R.id.savePicture).isEnabled());

		EventFiles.tap(convert.findViewById(R.id.saveVideo));
		File mp4 = new File(videos, "1000.mp4");
		assertTrue(AppHost.runUntil(60000, () -> ConvertToVideoActivity.getConvertStat(convert) == ConvertToVideoActivity.FINISHED));
		assertTrue(AppHost.runUntil(5000, convert::isFinishing));
		SeekableByteChannel in = NIOUtils.readableChannel(mp4);
		DemuxerTrackMeta meta = MP4Demuxer.createMP4Demuxer(in).getVideoTracks().get(0).getMeta();
		in.close();
		assertEquals(5, meta.getTotalFrames());
		assertEquals(480, meta.getVideoCodecMeta().getSize().getWidth());
		assertEquals(320, meta.getVideoCodecMeta().getSize().getHeight());
		// Five frames lasting 0.2 s means the mp4 runs at 25 frames per second.
		assertEquals(0.2, meta.getTotalDuration(), 0.001);
		// the mp4 shows camera 1's colour (orange) as the player does
		in = NIOUtils.readableChannel(mp4);
		Picture frame = FrameGrab.createFrameGrab(in).getNativeFrame();
		in.close();
		Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
		// The RGB samples stay signed around zero, so red must exceed blue by more than 40 in
		// those values.
		ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
		byte[] px = rgb.getPlaneData(0);
		// (180, 120) lies three quarters across and down camera 1's 240 x 160 quarter, clear of
		// the white block EventFiles paints in the top left of every frame.
		int at = (120 * rgb.getWidth() + 180) * 3; // camera 1 is the top left quarter
		assertTrue(px[at] + " " + px[at + 2], px[at] > px[at + 2] + 40);
		AppHost.controller(player).pause();
	}

	@Test
	public void theSaveButtonCancelsARunningConversionAndItsFileIsDropped() throws Exception
	{
		SeekVideoManagerActivity player = openPlayer(300);
		ConvertToVideoActivity convert = openConvert(player);
		Button save = (Button) convert.findViewById(R.id.saveVideo);
		File mp4 = new File(Environment.getExternalStorageDirectory(), "ReplayLocker/Video/1000.mp4");
		EventFiles.tap(save);
		// While a conversion runs, the button's label ends in "% - Cancel", and tapping it then
		// cancels.
		assertTrue(AppHost.runUntil(10000, () -> save.getText().toString().endsWith("% - Cancel")));
		AppHost.run(1000);
		EventFiles.tap(save);
		assertEquals(ConvertToVideoActivity.STOPPED, ConvertToVideoActivity.getConvertStat(convert));
		assertTrue(convert.isFinishing());
		AppHost.run(1000);
		// The partial file is expected to remain until the converter is destroyed and to be gone
		// after that.
		assertTrue(mp4.exists());
		AppHost.controller(convert).pause().stop().destroy();
		assertFalse(mp4.exists());
		AppHost.controller(player).pause();
	}

	@Test
	public void aPictureSavedBeforeAnyVideoCarriesTheWatermark() throws Exception
	{
		SeekVideoManagerActivity player = openPlayer(5);
		ConvertToVideoActivity convert = openConvert(player);
		EventFiles.tap(convert.findViewById(R.id.savePicture));
		File[] saved = new File(Environment.getExternalStorageDirectory(), "ReplayLocker/Picture").listFiles();
		Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
		// The pixel sits 70 px from the right edge and 24 px from the bottom; red and blue near
		// 138 show the grey mark.
		int mark = picture.getPixel(picture.getWidth() - 70, picture.getHeight() - 24); // the grey watermark
		assertEquals(138, Color.red(mark), 12);
		assertEquals(138, Color.blue(mark), 12);
		AppHost.controller(player).pause();
	}

	@Test
	public void aQuadVideoIsSavedWhenACameraHasFramesThatDoNotDecode() throws Exception
	{
		SeekVideoManagerActivity player = openPlayer(5);
		// camera 2's frames are not pictures: the first bytes of each are zeroed
		RandomAccessFile clip2 = new RandomAccessFile(player.file_[2], "rw");
		// Each record is a 4-byte header whose low 24 bits give the length of the rest: 4 bytes of
		// time, 4 zero bytes, then the JPEG. Offset 12 is thus the JPEG's first four bytes. E.g. a
		// 1000-byte JPEG gives length 1008 and puts the next record at 1012.
		for(long at = 0; at < clip2.length(); ) {
			clip2.seek(at);
			int length = clip2.readInt() & 0xffffff;
			clip2.seek(at + 12);
			clip2.writeInt(0);
			at += 4 + length;
		}
		clip2.close();
		ConvertToVideoActivity convert = openConvert(player);
		EventFiles.tap(convert.findViewById(R.id.saveVideo));
		// The conversion must still reach FINISHED although camera 2 cannot be decoded.
		assertTrue(AppHost.runUntil(60000, () -> ConvertToVideoActivity.getConvertStat(convert) == ConvertToVideoActivity.FINISHED));
	}

	@Test
	public void savePictureStillWorksAfterTheScreenWasLeftAndResumed() throws Exception
	{
		SeekVideoManagerActivity player = openPlayer(5);
		ConvertToVideoActivity convert = openConvert(player);
		// Pausing and resuming the converter must leave Save Picture working, as its toast
		// reports.
		AppHost.controller(convert).pause().resume();
		EventFiles.tap(convert.findViewById(R.id.savePicture));
		assertEquals("Export successful", ShadowToast.getTextOfLatestToast());
		AppHost.controller(player).pause();
	}
}
