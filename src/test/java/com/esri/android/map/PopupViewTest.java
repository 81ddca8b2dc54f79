/*
 * Robolectric tests of pop-ups. A popup definition and a layer description, both JSON, are parsed
 * and joined by popupInfo, city builds the features, and show puts one pop-up per feature into a
 * PopupContainer on a fresh activity. The tests read the views the pop-ups build, tap charts and
 * images in the media strip, and drive the editing toolbar with a Recorder as the app's listener.
 * The main looper is paused, so idle, await and tapChart run queued work between steps.
 * Attachments and the image are served from mapserver.MapServer.start().
 */
package com.esri.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.esri.android.map.event.PopupEditingListener;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.internal.attachment.ServiceInfoTask;
import com.esri.core.internal.metadata.LayerInfo;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.Graphic;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.map.popup.PopupInfoUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.achartengine.GraphicalView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Pop-ups show fields, charts, attachments and the editing toolbar. */
@RunWith(RobolectricTestRunner.class)
public class PopupViewTest {

	/**
	 * The pop-ups read field types and domains from here: KIDS is a small integer and POP an
	 * integer, which set the ranges that editing clamps to, and KIND's coded values 1 and 2 show
	 * as Town and City.
	 */
	static final String LAYER = "{\"id\":0,\"name\":\"Cities\",\"capabilities\":\"Query,Editing\",\"objectIdField\":\"OBJECTID\","
			+ "\"fields\":[{\"name\":\"OBJECTID\",\"type\":\"esriFieldTypeOID\"},{\"name\":\"NAME\",\"type\":\"esriFieldTypeString\",\"length\":40},"
			+ "{\"name\":\"POP\",\"type\":\"esriFieldTypeInteger\"},{\"name\":\"KIDS\",\"type\":\"esriFieldTypeSmallInteger\"},"
			+ "{\"name\":\"ADULTS\",\"type\":\"esriFieldTypeDouble\"},{\"name\":\"SENIORS\",\"type\":\"esriFieldTypeDouble\"},"
			+ "{\"name\":\"FOUNDED\",\"type\":\"esriFieldTypeDate\"},{\"name\":\"KIND\",\"type\":\"esriFieldTypeSmallInteger\","
			+ "\"domain\":{\"type\":\"codedValue\",\"name\":\"k\",\"codedValues\":[{\"name\":\"Town\",\"code\":1},{\"name\":\"City\",\"code\":2}]}}]}";

	/**
	 * Visible fields come out as NAME, POP, KIDS, ADULTS, FOUNDED, KIND at indices 0 to 5 of
	 * fieldValueViews, because SENIORS is hidden; the media JSON is pasted into the mediaInfos
	 * array, so "" leaves it empty.
	 */
	static String popupJson(String media) {
		return "{\"title\":\"{NAME} ({KIND})\",\"description\":null,\"fieldInfos\":["
				+ "{\"fieldName\":\"NAME\",\"label\":\"Name\",\"visible\":true,\"isEditable\":true},"
				+ "{\"fieldName\":\"POP\",\"label\":\"Population\",\"visible\":true,\"isEditable\":true,\"format\":{\"places\":0,\"digitSeparator\":true}},"
				+ "{\"fieldName\":\"KIDS\",\"label\":\"Kids\",\"visible\":true,\"isEditable\":true},"
				+ "{\"fieldName\":\"ADULTS\",\"label\":\"Adults\",\"visible\":true,\"isEditable\":true,\"format\":{\"places\":1,\"digitSeparator\":true}},"
				+ "{\"fieldName\":\"SENIORS\",\"label\":\"Seniors\",\"visible\":false},"
				+ "{\"fieldName\":\"FOUNDED\",\"label\":\"Founded\",\"visible\":true,\"format\":{\"dateFormat\":\"shortDate\"}},"
				+ "{\"fieldName\":\"KIND\",\"label\":\"Kind\",\"visible\":true}],\"mediaInfos\":[" + media + "]}";
	}

	/**
	 * One chart of each type over the same three fields, so the media strip holds them at indices
	 * 0 to 3 in this order.
	 */
	static final String CHARTS = "{\"title\":\"Ages in {NAME}\",\"caption\":\"by age\",\"type\":\"piechart\",\"value\":{\"fields\":[\"KIDS\",\"ADULTS\",\"SENIORS\"]}},"
			+ "{\"title\":\"Bars\",\"type\":\"barchart\",\"value\":{\"fields\":[\"KIDS\",\"ADULTS\",\"SENIORS\"]}},"
			+ "{\"title\":\"Columns\",\"type\":\"columnchart\",\"value\":{\"fields\":[\"KIDS\",\"ADULTS\",\"SENIORS\"]}},"
			+ "{\"title\":\"Line\",\"type\":\"linechart\",\"value\":{\"fields\":[\"KIDS\",\"ADULTS\",\"SENIORS\"]}}";

	Activity activity;

	@Before
	public void setUp() {
		// Fixes the formatting the tests expect, such as the "," digit separator and the
		// month/day/year short date.
		Locale.setDefault(Locale.US);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * The URL is set on the layer before the layer is attached to the popup info, which gives the
	 * pop-ups the layer's field types and domains.
	 */
	static PopupInfo popupInfo(String json, String layerJson, String url) throws Exception {
		PopupInfo info = PopupInfo.fromJson(EsriJsonUtils.createJsonParserFromString(json));
		LayerInfo layer = LayerInfo.fromJson(EsriJsonUtils.createJsonParserFromString(layerJson));
		layer.setUrl(url);
		PopupInfoUtil.setLayer(info, layer);
		return info;
	}

	/**
	 * Worked numbers for id 2: founded 5 March 1852 at local midnight (clear() zeroes the time
	 * fields), population 2,469,134, geometry the point (2, 2); id 1 gives 1,234,567, 03/05/1851
	 * and the point (1, 1) the geometry test expects.
	 */
	static Graphic city(int id, String name, int kind) {
		Map<String, Object> attrs = new HashMap<String, Object>();
		Calendar founded = Calendar.getInstance();
		founded.clear();
		founded.set(1850 + id, Calendar.MARCH, 5);
		attrs.put("OBJECTID", id);
		attrs.put("NAME", name);
		attrs.put("POP", 1234567 * id);
		attrs.put("KIDS", 20);
		attrs.put("ADULTS", 50.0);
		attrs.put("SENIORS", 30.0);
		attrs.put("FOUNDED", founded.getTimeInMillis());
		attrs.put("KIND", kind);
		return new Graphic(new Point(id, id), null, attrs, null);
	}

	/**
	 * All graphics share one popup info; idling after setContentView runs the layout and any work
	 * the pop-ups posted.
	 */
	PopupContainer show(PopupInfo info, Graphic... graphics) {
		PopupContainer container = new PopupContainer(activity);
		for (Graphic g : graphics) {
			container.addPopUpView(info, g);
		}
		activity.setContentView(container);
		idle();
		return container;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(PopupView popup, int field) {
		return ((TextView) popup.fieldValueViews.get(field)).getText().toString();
	}

	@Test
	public void showsFormattedFieldsAndPagesBetweenPopups() throws Exception {
		PopupInfo info = popupInfo(popupJson(""), LAYER, "http://127.0.0.1:1/unused");
		PopupContainer container = show(info, city(1, "Springfield", 2), city(2, "Shelbyville", 1));
		assertEquals(2, container.getPopupCount());
		PopupView first = container.getSelectedPopup();
		assertEquals("Springfield (City)", first.titleView.getText().toString());
		assertEquals("Springfield", text(first, 0));
		assertEquals("1,234,567", text(first, 1));
		assertEquals("50", text(first, 3));
		assertEquals("03/05/1851", text(first, 4));
		assertEquals("City", text(first, 5));
		// the hidden field is left out
		assertEquals(6, first.fieldValueViews.size());

		// Pages to the second graphic, whose KIND of 1 gives the title's "(Town)".
		container.setSelection(1);
		PopupView second = container.getSelectedPopup();
		assertEquals(1, container.getSelection());
		assertEquals("Shelbyville (Town)", second.titleView.getText().toString());
		assertEquals("2,469,134", text(second, 1));
	}

	@Test
	public void buildsFieldsWhenTheFeatureTypeHasNoDomains() throws Exception {
		// Drops LAYER's closing brace to append a type field on KIND with a type that has no
		// domains, then closes the object again.
		String layer = LAYER.substring(0, LAYER.length() - 1) + ",\"typeIdField\":\"KIND\",\"types\":[{\"id\":2,\"name\":\"City\"}]}";
		PopupInfo info = popupInfo(popupJson(""), layer, "http://127.0.0.1:1/unused");
		PopupView popup = show(info, city(1, "Springfield", 2)).getSelectedPopup();
		assertEquals("Springfield", text(popup, 0));
	}

	/**
	 * Depth-first search that checks the root first and returns the first match in child order, or
	 * null when no view has the type.
	 */
	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Touches the gallery at (x, y) and clicks the item there, as a tap does. (A real tap would
	 * also scroll the item to the centre; under the paused clock that scroll never ends.)
	 */
	static void tap(android.widget.Gallery gallery, View item, float x, float y) {
		// The down event lets the gallery record where the touch was before the click is delivered
		// at the item's position with id 0.
		long t = SystemClock.uptimeMillis();
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		gallery.performItemClick(item, gallery.getPositionForView(item), 0);
	}

	/**
	 * Taps media item index, which opens it full size; once its chart is drawn, taps the topmost
	 * pixel painted in color and returns the dialog's title and the caption the tap leaves.
	 */
	static String tapChart(PopupView popup, int index, int color) throws Exception {
		// The tap waits for the shown strip item to load, then clicks it. The loop runs up to 300
		// rounds of a 10 ms sleep and 20 ms of looper time until the full-size gallery selects the
		// chart. The chart is drawn into a bitmap of its own size and scanned row by row from the
		// top, so the first match is the topmost, then leftmost, pixel of that colour. The tap
		// lands one pixel below it, in gallery coordinates.
		com.esri.core.internal.widget.InfiniteGallery media = find(popup, com.esri.core.internal.widget.InfiniteGallery.class);
		final PopupView.MediaItemView shown = (PopupView.MediaItemView) media.getSelectedView();
		// the strip loads the item it shows; a user taps once it has loaded, as in the image test
		await(new Condition() {
			public boolean holds() {
				return shown.loaded;
			}
		});
		media.performItemClick(shown, index, index);
		Dialog dialog = ShadowDialog.getLatestDialog();
		GraphicalView chart = null;
		for (int i = 0; i < 300 && chart == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			View selected = popup.gallery.getSelectedView();
			chart = selected instanceof GraphicalView ? (GraphicalView) selected : null;
		}
		assertNotNull(chart);
		Bitmap drawn = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(drawn));
		for (int y = 0; y < drawn.getHeight(); y++) {
			for (int x = 0; x < drawn.getWidth(); x++) {
				if (drawn.getPixel(x, y) == color) {
					tap(popup.gallery, chart, chart.getLeft() + x, chart.getTop() + y + 1);
					String caption = ((TextView) dialog.findViewById(102)).getText().toString();
					String title = ((TextView) dialog.findViewById(101)).getText().toString();
					dialog.dismiss();
					return title + ": " + caption;
				}
			}
		}
		throw new AssertionError("colour not drawn");
	}

	@Test
	public void drawsChartsAndTellsTheValueUnderATap() throws Exception {
		PopupInfo info = popupInfo(popupJson(CHARTS), LAYER, "http://127.0.0.1:1/unused");
		PopupView popup = show(info, city(1, "Springfield", 2)).getSelectedPopup();
		// slice, bar and column fills are the dark colours of the ramp, one per field
		assertEquals("Ages in Springfield: Adults 50.0 (50.00%)", tapChart(popup, 0, Color.parseColor("#FF702828")));
		assertEquals("Bars: Seniors 30.0", tapChart(popup, 1, Color.parseColor("#FF5F7143")));
		assertEquals("Columns: Kids 20.0", tapChart(popup, 2, Color.parseColor("#FF284B70")));
		// the highest point of the line is the adults'
		assertEquals("Line: Adults 50.0", tapChart(popup, 3, Color.RED));
	}

	/** Records what the editing toolbar tells it; onDelete answers from a queue. */
	static final class Recorder implements PopupEditingListener {
		/**
		 * calls holds the toolbar's callbacks in order; deletes is a queue of answers that
		 * onDelete takes from the front, so a test must add one before each delete click; saved is
		 * a copy of the attributes passed to onSave.
		 */
		final List<String> calls = new ArrayList<String>();
		final List<Boolean> deletes = new ArrayList<Boolean>();
		Map<String, Object> saved;
		Geometry geometry;

		public void onStartEditing() { calls.add("start"); }
		public void onSave(Map<String, Object> attributes) { calls.add("save"); saved = new HashMap<String, Object>(attributes); }
		public boolean onDelete() { calls.add("delete"); return deletes.remove(0); }
		public void onGeometryEditing(Geometry g) { calls.add("geometry"); geometry = g; }
		public void onCancel() { calls.add("cancel"); }
		public void onAddAttachment() { calls.add("add"); }
	}

	static void type(PopupView popup, int field, String text) {
		EditText edit = (EditText) popup.fieldValueViews.get(field);
		edit.requestFocus();
		edit.setText(text);
	}

	@Test
	public void editsSavesDeletesAndCancelsThroughTheToolbar() throws Exception {
		PopupInfo info = popupInfo(popupJson(""), LAYER, "http://127.0.0.1:1/unused");
		PopupContainer container = show(info, city(1, "Springfield", 2));
		Recorder listener = new Recorder();
		container.setPopupEditingListener(listener);
		PopupView popup = container.getSelectedPopup();

		// The save reports the editable fields: the two typed values, with ADULTS parsed into the
		// double 12.5, and POP still at its original 1,234,567.
		container.editButton.performClick();
		assertTrue(container.isEditing());
		assertEquals(View.VISIBLE, container.saveButton.getVisibility());
		type(popup, 0, "Springfield Heights");
		type(popup, 3, "12.5");
		container.saveButton.performClick();
		assertFalse(container.isEditing());
		assertEquals("Springfield Heights", listener.saved.get("NAME"));
		assertEquals(12.5, listener.saved.get("ADULTS"));
		assertEquals(1234567, listener.saved.get("POP"));

		container.editButton.performClick();
		// The geometry handed over is the graphic's own point, (1, 1) from city(1, ...).
		container.geometryButton.performClick();
		assertEquals(new Point(1, 1), listener.geometry);
		// a listener that refuses the delete keeps the pop-up editing
		listener.deletes.add(false);
		// Each delete click calls onDelete, so both the refused and the accepted delete show in
		// the call list; only the accepted one ends editing.
		container.deleteButton.performClick();
		assertTrue(container.isEditing());
		listener.deletes.add(true);
		container.deleteButton.performClick();
		assertFalse(container.isEditing());

		container.editButton.performClick();
		// Cancel ends editing and brings back the edit button; the final call list confirms the
		// whole order.
		container.cancelButton.performClick();
		assertFalse(container.isEditing());
		assertEquals(View.VISIBLE, container.editButton.getVisibility());
		assertEquals("[start, save, start, geometry, delete, delete, start, cancel]", listener.calls.toString());
	}

	@Test
	public void integerFieldsAreClampedToTheirRange() throws Exception {
		PopupInfo info = popupInfo(popupJson(""), LAYER, "http://127.0.0.1:1/unused");
		PopupContainer container = show(info, city(1, "Springfield", 2));
		Recorder listener = new Recorder();
		container.setPopupEditingListener(listener);
		PopupView popup = container.getSelectedPopup();
		container.editButton.performClick();

		// a small integer field holds -32768 to 32767
		type(popup, 2, "40000");
		assertEquals("32767", text(popup, 2));
		type(popup, 2, "-40000");
		assertEquals("-32768", text(popup, 2));
		// a lone minus sign is left for the user to go on typing
		type(popup, 2, "-");
		assertEquals("-", text(popup, 2));
		type(popup, 2, "-123");
		assertEquals("-123", text(popup, 2));
		// an integer field overflows past 32 bits
		type(popup, 1, "99999999999");
		assertEquals("2147483647", text(popup, 1));
		type(popup, 1, "-99999999999");
		assertEquals("-2147483648", text(popup, 1));
		// 40000, clamped for KIDS, fits in POP's 32-bit range and is kept as typed.
		type(popup, 1, "40000");
		assertEquals("40000", text(popup, 1));

		// The saved values are Integers taken from the last text of each field.
		container.saveButton.performClick();
		assertEquals(-123, listener.saved.get("KIDS"));
		assertEquals(40000, listener.saved.get("POP"));
	}

	interface Condition {
		boolean holds();
	}

	/**
	 * Up to 500 rounds of a 10 ms sleep and an idle, about 5 s, for background work to finish; the
	 * final assert fails if the condition still does not hold.
	 */
	static void await(Condition condition) throws Exception {
		for (int i = 0; i < 500 && !condition.holds(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.holds());
	}

	@Test
	public void listsDownloadsOpensAddsAndDeletesAttachments() throws Exception {
		// The attachments come from layer 0 of this feature service on the local server.
		String url = mapserver.MapServer.start() + "/arcgis/rest/services/SampleWorld/FeatureServer/0";
		PopupInfo info = PopupInfo.fromJson(EsriJsonUtils.createJsonParserFromString("{\"title\":\"{NAME}\",\"showAttachments\":true,"
				+ "\"fieldInfos\":[{\"fieldName\":\"NAME\",\"label\":\"Name\",\"visible\":true,\"isEditable\":true}],\"mediaInfos\":[]}"));
		// the feature service's own layer description, as the feature layer reads it
		PopupInfoUtil.setLayer(info, new ServiceInfoTask(url).fetch());
		PopupContainer container = show(info, city(1, "London", 1));
		final PopupView popup = container.getSelectedPopup();
		// Attachments are listed in the background, so the test waits for the adapter to hold
		// London's one file.
		await(new Condition() {
			public boolean holds() {
				return popup.attachmentAdapter.getCount() == 1;
			}
		});
		assertEquals("Attachments (1)", popup.attachmentCountLabel.getText().toString());
		final AttachmentInfo london = (AttachmentInfo) popup.attachmentAdapter.getItem(0);
		assertEquals("london.txt", london.getName());

		// a tap downloads the attachment, the next one opens it
		View item = popup.attachmentAdapter.getView(0, null, popup.attachmentGallery);
		// The first click starts a download; the wait polls the download status by the
		// attachment's id before the file's text is read.
		popup.attachmentGallery.performItemClick(item, 0, 0);
		await(new Condition() {
			public boolean holds() {
				return popup.getDownloadStatus(london.getId()) == PopupView.AttachmentDownloadStatus.DOWNLOADED;
			}
		});
		File file = popup.getAttachmentFile(london);
		assertEquals("London lies on the Thames.", new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
		// The same click on a downloaded file starts a view intent with the file's Uri and its
		// text/plain type.
		popup.attachmentGallery.performItemClick(item, 0, 0);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("text/plain", opened.getType());
		assertEquals(Uri.fromFile(file), opened.getData());

		// while editing, a new file can be added and the old one deleted through its dialog
		container.editButton.performClick();
		File note = File.createTempFile("note", ".txt");
		// Adding a file while editing shows at once in the count and in the list of added files.
		popup.addAttachment(Uri.fromFile(note));
		idle();
		assertEquals("Attachments (2)", popup.attachmentCountLabel.getText().toString());
		assertEquals(Arrays.asList(note), popup.getAddedAttachments());
		item = popup.attachmentAdapter.getView(1, null, popup.attachmentGallery);
		popup.attachmentGallery.performItemClick(item, 1, 1);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button deletes here; afterwards London's id is in the deleted list and the
		// count is back to 1.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(Arrays.asList(london.getId()), popup.getDeletedAttachmentIDs());
		assertEquals("Attachments (1)", popup.attachmentCountLabel.getText().toString());
	}

	@Test
	public void showsAnImageAndOpensItsLink() throws Exception {
		// {KIDS} in the image URL becomes 20, the image's width, with height 30, and {NAME} fills
		// the link, so both URLs depend on the feature's attributes.
		String image = "{\"title\":\"Map of {NAME}\",\"type\":\"image\",\"value\":{\"sourceURL\":\"" + mapserver.MapServer.start()
				+ "/arcgis/rest/services/SampleWorld/MapServer/export?f=image&transparent=false&size={KIDS},30\",\"linkURL\":\"http://example.org/{NAME}\"}}";
		PopupInfo info = popupInfo(popupJson(image), LAYER, "http://127.0.0.1:1/unused");
		final PopupView popup = show(info, city(1, "London", 1)).getSelectedPopup();
		final PopupView.MediaItemView media = find(popup, PopupView.MediaItemView.class);
		await(new Condition() {
			public boolean holds() {
				return media.loaded;
			}
		});
		// the size in the URL came from the feature's attributes
		assertEquals(20, media.bitmap.getWidth());
		assertEquals("Map of London", media.title);

		com.esri.core.internal.widget.InfiniteGallery gallery = find(popup, com.esri.core.internal.widget.InfiniteGallery.class);
		// Clicking the media item opens it full size in the pop-up's gallery; 100 ms of looper
		// time let that view appear.
		gallery.performItemClick(media, 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		android.widget.ImageView shown = find(popup.gallery, android.widget.ImageView.class);
		assertEquals(media.bitmap, ((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap());
		// Tapping the image's centre starts an activity for the link, with the city name filled
		// in.
		tap(popup.gallery, shown, shown.getLeft() + shown.getWidth() / 2f, shown.getTop() + shown.getHeight() / 2f);
		Intent link = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Uri.parse("http://example.org/London"), link.getData());
		ShadowDialog.getLatestDialog().dismiss();
	}
}
