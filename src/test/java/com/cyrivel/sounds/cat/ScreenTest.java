/*
 * Robolectric tests that launch the soundboard activity before each test and check its screen: the
 * title, list rows and controls; that an error broadcast's message survives a recreate; each row's
 * context menu; the share text chosen from what is playing or selected; the options menu's
 * current-track and stop items; and how AspectRatioImageView measures. The helpers read a
 * TextView's text, build a row's context menu the way a long press would, and take the next
 * started activity, asserting it is an ACTION_SEND intent before returning its text.
 */
package com.cyrivel.sounds.cat;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The soundboard screen: what it shows, its context menu, sharing, the options menu and the image view. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	/**
	 * The controller is kept so a test can recreate the activity; after that, the activity field
	 * must be read from it again.
	 */
	private ActivityController<Audio142795> controller;
	private Audio142795 activity;

	@Before
	public void launch() {
		AndroidHost.install();
		controller = AndroidHost.launch();
		activity = controller.get();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The row is an index among the list's laid-out children, not among the adapter's items, so it
	 * must be a row already on screen.
	 */
	private ContextMenuBuilder contextMenu(int row) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list.getChildAt(row).createContextMenu(menu);
		return menu;
	}

	private String sharedText() {
		// Taking the next started activity removes it from the queue, so each share in a test
		// reads its own intent.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensWithTitleSoundsAndControlsAndKeepsStateOverRotation() {
		assertEquals("Cat Sounds", activity.getSupportActionBar().getTitle().toString());
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertEquals(4, list.getAdapter().getItemCount());
		// The first child of a row view is its title TextView.
		assertEquals("Meow", ((TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(0)).getText().toString());
		assertEquals("Play", text(R.id.play));
		assertEquals("Repeat", text(R.id.indicator_repeat));
		LinearLayout ads = activity.findViewById(R.id.contentAdLayout);
		assertEquals(View.GONE, ads.getVisibility());
		assertEquals(0, ads.getChildCount());

		// The error message travels as an extra; after idling, recreating and idling again, the
		// new instance still shows it in the track title.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.cyrivel.sounds.cat.broadcast.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.cyrivel.sounds.cat.extra.ERROR_MESSAGE", "Cannot play"));
		AndroidHost.idle();
		controller.recreate();
		AndroidHost.idle();
		// recreate replaces the instance, so the old reference would point at the destroyed
		// activity.
		activity = controller.get();
		assertEquals("Cannot play", text(R.id.track_title));
		assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void contextMenuHasTheSoundsTitleAndItsActions() {
		ContextMenuBuilder menu = contextMenu(1);
		assertEquals("Purr", menu.getHeaderTitle().toString());
		assertEquals(4, menu.size());
		// The item id carries the row index, 1 here for Purr, and the first item is in group 1.
		assertEquals(1, menu.getItem(0).getGroupId());
		assertEquals(1, menu.getItem(0).getItemId());

		// With no phone, the group 1 item is left out: 3 items remain, the first in group 2 and
		// the third in group 4.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		menu = contextMenu(1);
		assertEquals(3, menu.size());
		assertEquals(2, menu.getItem(0).getGroupId());
		assertEquals(4, menu.getItem(2).getGroupId());
	}

	@Test
	public void shareSendsWhatIsPlayingElseTheSelectedSoundElseTheScreensName() {
		// Item 3 of row 2's menu is the share action for Hiss.
		MenuItem share = contextMenu(2).getItem(3);
		assertTrue(activity.onContextItemSelected(share));
		assertEquals("Listening to Hiss", sharedText());

		// With nothing playing and no row chosen, the options-menu share falls back to the
		// screen's title.
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Cat Sounds", sharedText());

		// Next, pressed with nothing playing, starts the first sound, Meow.
		activity.findViewById(R.id.next).performClick();
		AndroidHost.idle();
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Meow", sharedText());

		// Clicking row 3 switches playback to Kitten, and the share follows it.
		activity.onItemClicked(3);
		AndroidHost.idle();
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Kitten", sharedText());
	}

	@Test
	public void optionsMenuTellsThereIsNoCurrentTrackAndStops() {
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("No sound is playing", ShadowToast.getTextOfLatestToast());

		activity.onItemClicked(0);
		AndroidHost.idle();
		// The service is looked up only after a sound starts, so it is the instance the play went
		// to.
		SoundboardService service = AndroidHost.service(SoundboardService.class);
		assertTrue(service.isPlaying());
		shadowOf(activity).clickMenuItem(R.id.stop);
		AndroidHost.idle();
		assertTrue(service.isStopped());
	}

	@Test
	public void aspectRatioImageViewFitsItsDrawableIntoItsShareOfTheParent() {
		LinearLayout frame = new LinearLayout(activity);
		// The frame gets the id named by parentId, so the image's walk up its ancestors finds it
		// as the parent to take a share of.
		frame.setId(R.id.recycler);
		frame.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "width|height")
				.addAttribute(R.attr.parentId, "@id/recycler")
				.addAttribute(R.attr.widthRatio, "0.5")
				.addAttribute(R.attr.heightRatio, "0.5")
				.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(300);
		drawable.setIntrinsicHeight(100);
		image.setImageDrawable(drawable);
		frame.addView(image);
		// Traced: the frame is 400 wide, so half of it caps width at 200 and half its height caps
		// height at 200. The 300 by 100 drawable is three times as wide as high, so width hits the
		// cap first at 200 and height follows as 200 / 3 = 66.7, rounded to 67.
		image.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
		assertEquals(200, image.getMeasuredWidth());
		assertEquals(67, image.getMeasuredHeight());
		// With no such ancestor on screen, the walk stops at the window's root and nothing caps the image.
		frame.removeView(image);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(image);
		image.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
		// Uncapped, the width grows to the full 400 that the AT_MOST spec allows.
		assertEquals(400, image.getMeasuredWidth());
	}
}
