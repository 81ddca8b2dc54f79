/*
 * Builds a scrolling, screen-sized view of one feature's attributes with a title, an optional HTML
 * description, per-field value views, a media gallery of images and charts, and a gallery of file
 * attachments. The constructor validates its inputs and lays out each section once, and
 * rebuildFields creates one label/value pair per shown field. setEditing switches between
 * read-only text and input widgets and keeps typed values in editedValues, keyed by view id, until
 * collectEditedAttributes writes them back. Attachments move between server, cache directory and
 * gallery through AttachmentAdapter, downloadStatuses and the executor pool. Media and downloads
 * run on that pool and return results to the UI thread.
 */
package com.esri.android.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.esri.android.map.PopupContainer.PopupString;
import com.esri.android.map.event.PopupEditingListener;
import com.esri.core.internal.attachment.AttachmentParams;
import com.esri.core.internal.attachment.FetchAttachmentsTask;
import com.esri.core.internal.widget.InfiniteGallery;
import com.esri.core.internal.widget.ViewGallery;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CodedValueDomain;
import com.esri.core.map.Domain;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.map.InheritedDomain;
import com.esri.core.map.RangeDomain;
import com.esri.core.map.popup.PopupChartMediaValue;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupImageMediaValue;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.map.popup.PopupInfoUtil;
import com.esri.core.map.popup.PopupMediaInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;

/**
 * Display the attributes and additional information for a feature in a Popup.
 */
public class PopupView extends LinearLayout {
	/**
	 * Gallery adapter over the view's attachment list. In edit mode position 0 holds a null
	 * placeholder that is drawn as the add button. Every other position is an AttachmentInfo whose
	 * cache state is tracked in the outer downloadStatuses map.
	 */
	final class AttachmentAdapter extends BaseAdapter {
		
		/**
		 * The list object passed to setAttachments, not a copy, so the outer class and this
		 * adapter see the same contents. Clearing or refilling it from either side changes what
		 * the gallery shows.
		 */
		ArrayList<AttachmentInfo> attachments;
		private AddAttachmentView addButton;
		/**
		 * Ids handed to files added on the device: -1, then -2, and so on. A negative id is how
		 * the delete paths tell a local file from one already on the server.
		 */
		int nextTempId = -1;
		
		public AttachmentAdapter() {			
		}
		
		/**
		 * Download statuses depend on the list contents, so they are rebuilt at once; the list
		 * must be non-null because the refresh iterates it.
		 */
		final void setAttachments(ArrayList<AttachmentInfo> attachments) {
			this.attachments = attachments;
			refreshDownloadStatuses();
		}

		/**
		 * loads info about downloaded attachments
		 */
		final void refreshDownloadStatuses() {
			// Clears every status, including DOWNLOADING and ERROR, and rebuilds each one only
			// from whether the cache file exists. The null add-button placeholder is skipped.
			downloadStatuses.clear();
			for (AttachmentInfo info: attachments) {
				if (info != null) {
					AttachmentDownloadStatus status;
					File file = getAttachmentFile(info);
					if (file != null && file.exists()) {
						status = AttachmentDownloadStatus.DOWNLOADED;		
					} else {
						status = AttachmentDownloadStatus.NOT_DOWNLOADED;
					}
					downloadStatuses.put(new Integer(info.getId()), status);
				}
			}
		}

		/**
		 * The addButton guard makes repeated calls insert the null placeholder only once.
		 * Inserting at index 0 shifts every real attachment one position to the right, and
		 * getAttachmentCount relies on that.
		 */
		final void addAddButton() {
			if (addButton == null) {
				attachments.add(0, null);
				addButton = new AddAttachmentView(getContext());
				addButton.setLayoutParams(new Gallery.LayoutParams(200, 150));
			}
		}

		/**
		 * Removes index 0 only when it is the null placeholder, so a list that was refilled since
		 * addAddButton keeps its first real attachment.
		 */
		final void removeAddButton() {
			if (attachments.size() > 0 && attachments.get(0) == null) {
				attachments.remove(0);
			}
			addButton = null;
		}

		/**
		 * Describes a chosen local file as an AttachmentInfo with the next temporary negative id.
		 * It does this by writing a small JSON object and parsing it back with
		 * AttachmentInfo.fromJson. It then appends the info and copies the file into the cache so
		 * it looks downloaded. Returns null when the file is missing or the JSON could not be
		 * built or parsed; in that case the list is left unchanged.
		 */
		final AttachmentInfo createAttachmentFromFile(File selectedFile) {
			AttachmentInfo info = null;
			if (selectedFile != null && selectedFile.exists()) {
				// create new AttachmentInfo with a temporary negative id
				String infoJson = null;
				try {
					
					// The object carries id, size in bytes, file name and content type, which are
					// the only fields later code reads from a new attachment.
					JsonFactory jsonFactory = new JsonFactory();
					StringWriter stringWriter = new StringWriter();
					JsonGenerator generator = jsonFactory.createJsonGenerator(stringWriter);
					
					generator.writeStartObject();
					generator.writeNumberField("id", nextTempId);
					generator.writeNumberField("size", selectedFile.length());
					generator.writeStringField("name", selectedFile.getName());
				
					// Falls back to a generic binary type. For a path such as /dir/a.b.jpg the
					// text after the last dot is "jpg", which MimeTypeMap maps to an image type.
					// If the dot sits only in a directory name, the extension contains a slash, no
					// type is found and the default stays.
					String contentType = "application/octet-stream";
					String path = selectedFile.getAbsolutePath();
					if (path.contains(".")) {
						// derive content type based on extension
						String extension = path.substring(path.lastIndexOf(".") + 1);
						if (extension != null && !"".equals(extension)) {
							String extensionContentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
							if (extensionContentType != null) {
								contentType = extensionContentType;
							}
						}
					}
					generator.writeStringField("contentType", contentType);
					generator.writeEndObject();
					generator.close();
					infoJson = stringWriter.toString();
					stringWriter.close();
				} catch (JsonGenerationException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Any failure while parsing is swallowed and leaves info null, so the caller
				// simply gets null back.
				JsonParser parser = null;
				try {
					if (infoJson != null) {
						parser = new JsonFactory().createJsonParser(infoJson);
					}
					if (parser != null) {
						// Moves the parser onto the opening token of the object before fromJson
						// reads it.
						parser.nextToken();
						info = AttachmentInfo.fromJson(parser);
					}
				} catch (Exception e) {
				}
				if (info != null) {
					// Appended after any placeholder, so a new file appears at the end of the
					// gallery.
					attachments.add(info);
					// Records the status under the current temporary id and then decrements, so
					// the next file gets a fresh id. DOWNLOADED is set before the copy because the
					// file is local already.
					downloadStatuses.put(new Integer(nextTempId--), AttachmentDownloadStatus.DOWNLOADED);

					// copy file to cache dir so it will be uploaded
					try {
						// The cache file name includes the negative id, so two added files with
						// the same name do not collide.
						File fileCopy = getAttachmentFile(info);
						if (fileCopy != null) {
							copyFile(selectedFile, fileCopy);
						}
					} catch (IOException e) {
						// the chosen file stays added; a partial cached copy is removed and the
						// attachment is not marked downloaded
						File partialCopy = getAttachmentFile(info);
						if (partialCopy != null) {
							partialCopy.delete();
						}
						downloadStatuses.put(new Integer(info.getId()), AttachmentDownloadStatus.NOT_DOWNLOADED);
					}
				}
				
			}
			return info;
		}
		
		/**
		 * Copies src onto dst with a single channel transfer of the whole source size. A missing
		 * source is silently ignored. IOExceptions reach the caller, which removes the partial
		 * copy.
		 */
		private static void copyFile(File src, File dst) throws IOException {
			if (!src.exists()) {
				return;
			}
		    // Creates the target first so the cache entry exists even when the source is empty.
		    if (!dst.exists()) {
		    	dst.createNewFile();
		    }
		    FileInputStream inStream = new FileInputStream(src);
		    FileOutputStream outStream = null;
		    try {
		      outStream = new FileOutputStream(dst);
		      FileChannel inChannel = inStream.getChannel();
		      FileChannel outChannel = outStream.getChannel();
		      // transferFrom is asked for the source's full size in one call, starting at offset 0
		      // of the destination.
		      if (outChannel != null && inChannel != null)
		        outChannel.transferFrom(inChannel, 0, inChannel.size());
		      if (inChannel != null)
		        inChannel.close();
		      if (outChannel != null)
		        outChannel.close();
		    } finally {
		      // Nested finally blocks close the output stream even if closing the input stream
		      // throws.
		      try {
		        inStream.close();
		      } finally {
		        if (outStream != null)
		          outStream.close();
		      }
		    }
		  }
		
		public final int getCount() {
			return attachments.size();
		}
		public final Object getItem(int index) {
			return attachments.get(index);
		}
		/**
		 * Positions serve as ids, so ids move when the placeholder is added or an attachment is
		 * removed.
		 */
		public final long getItemId(int index) {
			return index;
		}
		/**
		 * Builds a new item view for each call and ignores convertView. Each view is therefore
		 * built from the current downloadStatuses entry for its attachment.
		 */
		public final View getView(int index, View convertView, ViewGroup parent) {
			View view = null;
			// The editing check keeps a stale placeholder from being shown outside edit mode.
			// addAddButton here guarantees the placeholder exists before this position is treated
			// as the add button.
			if (index == 0 && editing) {
				// use Add Button instead
				if (addButton == null) {
					addAddButton();
				}
				view = addButton;
			}
			if (view == null) {
				// Outside edit mode every position must hold a non-null AttachmentInfo, since its
				// id is read right away.
				final AttachmentInfo info = attachments.get(index);
				AttachmentItemView itemView = new AttachmentItemView(getContext(), info);
				itemView.setLayoutParams(new Gallery.LayoutParams(200, 150));

				// UNKNOWN matches no branch and leaves the view as built: action arrow visible and
				// progress hidden.
				AttachmentDownloadStatus status = getDownloadStatus(info.getId());
				if (status == AttachmentDownloadStatus.DOWNLOADED) {
					itemView.refreshPreview();
				} else if (status == AttachmentDownloadStatus.DOWNLOADING) {
					itemView.actionLabel.setVisibility(View.GONE);
					itemView.progressBar.setVisibility(View.VISIBLE);
				} else if (status == AttachmentDownloadStatus.NOT_DOWNLOADED) {
					itemView.actionLabel.setVisibility(View.VISIBLE);
					itemView.progressBar.setVisibility(View.GONE);
				} else if (status == AttachmentDownloadStatus.ERROR) {
					itemView.showError(status.errorMessage);
				}
				view = itemView;
			}
			// Each cell can take focus but starts unfocused, so the gallery does not scroll to a
			// cell that grabbed focus on creation.
			view.setFocusable(true);
			view.setFocusableInTouchMode(true);
			view.clearFocus();
			return view;
		}
		
		/**
		 * Removes only the first entry with a matching id and forgets its status. The placeholder
		 * is skipped, and an id not in the list changes nothing.
		 */
		final void removeAttachment(AttachmentInfo info) {
			ListIterator<AttachmentInfo> iterator = attachments.listIterator();
			while (iterator.hasNext()) {
				AttachmentInfo attachmentInfo = iterator.next();
				if (attachmentInfo != null && attachmentInfo.getId() == info.getId()) {
					iterator.remove();
					downloadStatuses.remove(new Integer(info.getId()));
					return;
				}
			}
		}
		
		/**
		 * While editing, the null placeholder is not counted: three attachments plus the
		 * placeholder give a size of 4 and a count of 3.
		 */
		final int getAttachmentCount() {
			if (editing) {
				return attachments.size() - 1;
			}
			return attachments.size();
		}
	}
	
	/**
	 * Carries a localized, user-facing message about reading or writing an attachment file;
	 * showError displays it.
	 */
	private final class AttachmentException extends Exception {
		private static final long serialVersionUID = 1L;
		
		AttachmentException(String message) {
			super(message);
		}
	}

	/**
	 * Carries a localized message about a failed media load; loadMedia shows it in the item's
	 * status label.
	 */
	private final class MediaLoadException extends Exception {
		private static final long serialVersionUID = 1L;

		public MediaLoadException(String message) {
			super(message);
		}
	}

	/**
	 * One gallery cell for an attachment. The top 38 percent shows the name and a size/type line.
	 * The bottom 62 percent shows an arrow, a spinner, a preview image or a type label, depending
	 * on download state. A solid or dashed border shows whether the file is in the cache.
	 */
	private final class AttachmentItemView extends LinearLayout {
		
		AttachmentInfo attachment;
		TextView detailLabel;
		TextView actionLabel;
		ImageView previewImage;
		ProgressBar progressBar;
		/**
		 * Kept apart from attachment so dispatchDraw can look up the download status by id alone;
		 * it also becomes the view id.
		 */
		int attachmentId = -1;
		/**
		 * One of the FILE_TYPE_* codes chosen from the content type in the constructor;
		 * refreshPreview branches on it.
		 */
		int fileTypeCode;
		
		private static final int FILE_TYPE_IMAGE = 0;
		private static final int FILE_TYPE_PDF = 1;
		private static final int FILE_TYPE_TEXT = 2;
		private static final int FILE_TYPE_WORD = 3;
		private static final int FILE_TYPE_VIDEO = 4;
		private static final int FILE_TYPE_OTHER = 5;
		/**
		 * Largest preview edge in pixels; decodeSampledBitmap samples down until the image fits
		 * within it.
		 */
		private static final int MAX_PREVIEW_PX = 200;

		/**
		 * Builds both rows eagerly. The preview row's three children start with only the action
		 * arrow visible, and refreshPreview or the adapter switches between them later.
		 */
		AttachmentItemView(Context context, AttachmentInfo info) {
			super(context);
			this.attachment = info;
			this.attachmentId = info.getId();
			setId(this.attachmentId);
			setOrientation(LinearLayout.VERTICAL);
			setMinimumHeight(100);
			// With a weight sum of 100 the two rows split the height 38 to 62, because each is
			// added with zero height and its weight.
			setWeightSum(100);
			setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
						
			// meta data row
			LinearLayout.LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			LinearLayout titleRow = new LinearLayout(context);
			titleRow.setBackgroundColor(backgroundColor);
			titleRow.setTag(TAG_BACKGROUND);
			titleRow.setPadding(2, 2, 2, 2);
			titleRow.setOrientation(LinearLayout.VERTICAL);
			titleRow.setGravity(Gravity.CENTER_HORIZONTAL);
			
			TextView titleLabel = new TextView(context);
			titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			titleLabel.setTextColor(textColor);
			titleLabel.setTag(TAG_LABEL);
			titleLabel.setLayoutParams(p);
			titleLabel.setText(info.getName());
			titleLabel.setEnabled(true);
			titleLabel.setFocusable(true);
			titleLabel.setSingleLine(true);
			// A marquee with a repeat limit of -1 scrolls a long name without end, but only while
			// the label is selected or focused, which is why it is made focusable.
			titleLabel.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			titleLabel.setMarqueeRepeatLimit(-1);
			titleLabel.setPadding(7, 0, 7, 0);
			titleLabel.setGravity(Gravity.CENTER_HORIZONTAL);
			titleRow.addView(titleLabel, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			this.detailLabel = new TextView(getContext());
			this.detailLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			this.detailLabel.setTextColor(textColor);
			this.detailLabel.setTag(TAG_LABEL);
			this.detailLabel.setPadding(7, 0, 7, 0);
			this.detailLabel.setGravity(Gravity.CENTER_HORIZONTAL);
			this.detailLabel.setSingleLine();
			this.detailLabel.setEllipsize(TextUtils.TruncateAt.END);
			StringBuilder detailText = new StringBuilder();
			// Integer division picks the unit. 500,000 bytes is 488 KB and stays in kilobytes;
			// 2,500,000 bytes is 2441 KB, which is at least 1000, so it shows 2500000/1024/1024 =
			// 2 MB.
			if (info.getSize()/1024 < 1000) {
				detailText.append(localize(PopupString.ags_size) + ": " + info.getSize()/1024 + " " + localize(PopupString.ags_kilobyte_abbreviation));
			} else {
				detailText.append(localize(PopupString.ags_size) + ": " + info.getSize()/1024/1024 + " " + localize(PopupString.ags_megabyte_abbreviation));
			}
			detailText.append(" / " + localize(PopupString.ags_type) + ": ");
			String contentType = info.getContentType();
			// Substring tests run in this order, and the first hit wins. Any type containing
			// "word" is classed as word before the text test can match it, and anything unmatched
			// becomes other.
			if (contentType.contains("image")) {
				detailText.append(localize(PopupString.ags_filetype_image));
				this.fileTypeCode = FILE_TYPE_IMAGE;
			} else if (contentType.contains("word")) {
				detailText.append(localize(PopupString.ags_filetype_word));
				this.fileTypeCode = FILE_TYPE_WORD;
			} else if (contentType.contains("text")) {
				detailText.append(localize(PopupString.ags_filetype_text));
				this.fileTypeCode = FILE_TYPE_TEXT;
			} else if (contentType.contains("pdf")) {
				detailText.append(localize(PopupString.ags_filetype_pdf));
				this.fileTypeCode = FILE_TYPE_PDF;
			} else if (contentType.contains("video")) {
				detailText.append(localize(PopupString.ags_filetype_video));
				this.fileTypeCode = FILE_TYPE_VIDEO;
			} else {
				detailText.append(localize(PopupString.ags_filetype_other));
				this.fileTypeCode = FILE_TYPE_OTHER;
			}
			detailLabel.setText(detailText.toString());

			titleRow.addView(detailLabel, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			// Weight 38 of the 100 sum; the height of 0 lets the weight alone decide.
			addView(titleRow, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 38));
						
			// preview row
			this.actionLabel = new TextView(context);
			// Normal and pressed states draw the arrow with different colours. refreshPreview
			// replaces this background with a transparent one once a non-image file is cached.
			actionLabel.setBackgroundDrawable(new ArrowStateDrawable(textColor, textColor, accentColor, accentColor));
			actionLabel.setWidth(75);
			actionLabel.setHeight(75);
			actionLabel.setGravity(Gravity.CENTER);
			actionLabel.setPadding(0, 0, 0, 5);
			
			LinearLayout previewRow = new LinearLayout(getContext());
			previewRow.setPadding(1, 1, 1, 1);
			previewRow.setBackgroundColor(backgroundColor);
			previewRow.setTag(TAG_BACKGROUND);
			previewRow.setGravity(Gravity.CENTER);
			
			this.previewImage = new ImageView(getContext());
			this.previewImage.setVisibility(View.GONE);
			
			this.progressBar = new ProgressBar(getContext());
			this.progressBar.setIndeterminate(true);
			this.progressBar.setVisibility(View.GONE);

			// All three preview widgets share one row. The code keeps at most one visible: arrow
			// before download, spinner while downloading, and image or label afterwards.
			previewRow.addView(actionLabel, p);
			previewRow.addView(progressBar, p);
			previewRow.addView(previewImage, p);
			addView(previewRow, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 62));
		}
		
		/**
		 * Reads the whole cached file into memory and decodes a scaled-down bitmap. Missing or
		 * unreadable files become AttachmentExceptions with localized messages, and closing errors
		 * are ignored.
		 */
		private Bitmap decodePreview(File file) throws AttachmentException {
			// The buffer is sized from the file length, and one read call fills it.
			byte[] data = new byte[(int) file.length()];
			
			InputStream stream = null;
			try {
				stream = new FileInputStream(file);
				stream.read(data);
			} catch (FileNotFoundException e) {
				throw new AttachmentException(localize(PopupString.ags_attachment_does_not_exist_on_disk));
			} catch (IOException e) {
				throw new AttachmentException(localize(PopupString.ags_attachment_could_not_be_read_from_disk));
			} finally {
				try {
					if (stream != null) {
						stream.close();
					}
				} catch (IOException e) {
				}
			}
			// Returns null when the bytes are not a decodable image; refreshPreview then shows
			// nothing in the preview slot.
			return decodeSampledBitmap(data);
		}
		
		/**
		 * Attempt to determine an appropriate sampling rate to prevent bitmaps from exceeding thumbnail sizes
		 * 
		 * @param imageData byte array containing the bitmap data
		 */
		private static Bitmap decodeSampledBitmap(byte[] imageData) {
		    // First decode with inJustDecodeBounds=true to check dimensions
		    final BitmapFactory.Options options = new BitmapFactory.Options();
		    // This first pass reads only the dimensions, so no pixel memory is spent on an
		    // oversized image.
		    options.inJustDecodeBounds = true;
		    BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
		    // The dimensions stay at -1 when the data cannot be decoded as an image.
		    if (options.outWidth == -1 || options.outHeight == -1) {
		    	return null;
		    }
		    
		    // Calculate inSampleSize based on largest dimension
		    int largestBitmapSize = (options.outHeight > options.outWidth) ? options.outHeight : options.outWidth;
		    int sampleSize = 1;
		    // Raises the sample size one step at a time until the long edge divided by it is at
		    // most 200. A 1000 px edge gives 1000/4 = 250 (still too big) and then 1000/5 = 200,
		    // so the size is 5.
		    while (largestBitmapSize / sampleSize > MAX_PREVIEW_PX) {
		    	sampleSize++;
		    }

		    // Now decode bitmap with calculate samplingSize
		    final BitmapFactory.Options options2 = new BitmapFactory.Options();
		    // The second pass decodes pixels at the chosen sample size.
		    options2.inSampleSize = sampleSize;
		    options2.inPurgeable = false;
		    return BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options2);
		}
		
		@Override
		protected final void dispatchDraw(Canvas canvas) {
			super.dispatchDraw(canvas);
			Paint p;
			// The border is drawn after the children so it sits on top. It is solid when the file
			// is cached and dashed otherwise.
			if (getDownloadStatus(attachmentId) == AttachmentDownloadStatus.DOWNLOADED) {
				p = new Paint();
				p.setColor(textColor);
				p.setAntiAlias(true);
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(4);
			} else {
				p = new Paint();
				p.setColor(textColor);
				p.setAntiAlias(true);
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(4);
				// Dash pattern of 6 px drawn and 2 px skipped, starting at phase 0.
				p.setPathEffect(new DashPathEffect(new float[] {6, 2}, 0));
			}
			canvas.drawRoundRect(
		            new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight()),
		            10, 10, p);
		}
		
		/**
		 * Replaces every child, including the preview widgets, with one red message. After this,
		 * refreshPreview's changes to those widgets no longer show.
		 */
		final void showError(String message) {
			removeAllViews();
			TextView errorText = new TextView(getContext());
			errorText.setTextColor(Color.RED);
			errorText.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
			errorText.setPadding(5, 3, 5, 3);
			errorText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			errorText.setText(localize(PopupString.ags_error) + ":\n" + message);
			errorText.setGravity(Gravity.CENTER_HORIZONTAL);
			addView(errorText, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}

		/**
		 * Does nothing until the cache file exists. Images get a decoded thumbnail, and other
		 * types get a bold type label in place of the arrow. The adapter calls this for DOWNLOADED
		 * items.
		 */
		final void refreshPreview() {
			File file = getAttachmentFile(this.attachment);

			if (file != null && file.exists()) {
				progressBar.setVisibility(View.GONE);
				switch (this.fileTypeCode) {
				// If decoding throws, showError has already replaced the children, and the null
				// preview skips the image setup.
				case FILE_TYPE_IMAGE:
					this.actionLabel.setVisibility(View.GONE);
					Bitmap preview = null;
					try {
						preview = decodePreview(file);
					} catch (AttachmentException e) {
						this.showError(e.getMessage());
					}
					if (preview != null) {
						this.previewImage.setImageBitmap(preview);
						this.previewImage.setAdjustViewBounds(true);
						this.previewImage.setMinimumWidth(MAX_PREVIEW_PX);
						this.previewImage.setMaxWidth(MAX_PREVIEW_PX);
						this.previewImage.setMinimumHeight(MAX_PREVIEW_PX);
						this.previewImage.setMaxHeight(MAX_PREVIEW_PX);
						this.previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
						this.previewImage.setPadding(1, 1, 1, 7);
						this.previewImage.setVisibility(View.VISIBLE);
					}
					break;
					
				case FILE_TYPE_PDF: this.actionLabel.setText(localize(PopupString.ags_view_pdf));
					break;
				case FILE_TYPE_TEXT: this.actionLabel.setText(localize(PopupString.ags_view_text));
					break;
				case FILE_TYPE_WORD: this.actionLabel.setText(localize(PopupString.ags_view_word));
					break;
				case FILE_TYPE_VIDEO: this.actionLabel.setText(localize(PopupString.ags_view_video));
					break;
				case FILE_TYPE_OTHER: this.actionLabel.setText(localize(PopupString.ags_view_other));
					break;
				default:
					break;
				}
				
				// Non-image files keep the action label as a text caption, so its arrow background
				// is replaced with a transparent one.
				if (fileTypeCode != FILE_TYPE_IMAGE) {
					actionLabel.setBackgroundColor(Color.TRANSPARENT);
					actionLabel.setVisibility(View.VISIBLE);
					actionLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
					actionLabel.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
					actionLabel.setTextColor(textColor);
					actionLabel.setTag(TAG_LABEL);
				}
				this.invalidate();
			}
		}
	}
	/**
	 * Edit-mode gallery cell that invites adding a file: a caption over an icon button inside a
	 * dashed border. Taps are handled by the gallery's item click listener.
	 */
	private final class AddAttachmentView extends LinearLayout {

		/**
		 * Embedded image data passed to PopupContainer.createButtonDrawable to build the icon's
		 * background.
		 */
		private String ADD_ICON_BASE64 = 
					"iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAYAAAAeP4ixAAACNklEQVRoBe1ZwWrCQBDdpCGIgrf04smrX+VntBQK7b2fUPCrvIqHItSzIkFNZ6RKiJPZ2XUSJezCYrL7dmbeTHQeMSqKwnRhxF0ggRwCkUerZKhIqEhDGUg07c7n8zSKonewOYU5qrH9A+sz+Nn/nEwmeQ3GeVmVSBzHH0mSvMA0QIgMBgiM9vv9G8wnALySII/FSLMhLhaL38FgkPV6PYNkqAEEzG63M5vNZj0ej58pjM8a7c3HEpxBEsPh0KRpaqA6pJXj8Xjah82MBHgu0t48jWElOBJoFgkiBrGaQ5UIPk51lSgHjZi6R6+Mc7lWJeLiWBsbiGhn9FZ7oSK3ZlD7fGcqwjZEoXY6Jbff75ssc+txy+Wy2G63tuKItBlLBH7vrdrpHAU2OEkPOeMRK2mKUm3Gai2JdioHZuvqZyx+olTJ8/z0WV6vXku1GVsRiXaqOpbeSysi1Wbsl12inaSB++KQsESbsUSk2sk3SOk5JGPTZiwRqaNHwAUij1CFcgy2iqzL4Dtfs7GwROAFwvedg7+4h1hmlxvqAl8+MDM9HA5fsL+Cea+x+o8hhQBqY2U7O0Xcsub6HwX9zsjihNpmHy3qALeGXVg6XLASm6pEUDtJhwtWYlOViEuWXbCtE5E4bAqjWpGmgpTYDUQkWWoTEypSk21WD1XOuGArR69vVSvios2s2uk6Vn6F0y8eexJtJtJOrr61tRaftQZ3VR+tBuO0mg5ErClqGRAq0nLCre46U5E/o73bdWA1eCQAAAAASUVORK5CYII=";
				
		AddAttachmentView(Context context) {
			super(context);
			setOrientation(VERTICAL);
			setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			setGravity(Gravity.CENTER);

			TextView label = new TextView(context);
			label.setText(PopupView.localize(PopupContainer.PopupString.ags_add_attachment));
			label.setBackgroundColor(Color.TRANSPARENT);
			label.setGravity(Gravity.CENTER);
			label.setPadding(2, 2, 2, 2);
			label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			label.setTextColor(textColor);
			label.setTag(TAG_LABEL);
			
			ImageView addButton = new ImageView(getContext());
			addButton.setAdjustViewBounds(true);
			addButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			addButton.setMinimumWidth(75);
			addButton.setMaxWidth(75);
			addButton.setMinimumHeight(75);
			addButton.setMaxHeight(75);
			addButton.setPadding(2, 2, 2, 2);
			// The second argument to createButtonDrawable is false for this icon.
			addButton.setBackgroundDrawable(PopupContainer.createButtonDrawable(ADD_ICON_BASE64, false));
			
			addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			addView(addButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		
		@Override 
		protected final void dispatchDraw(Canvas canvas) {
			super.dispatchDraw(canvas);
			Paint p = new Paint();
			p.setColor(textColor);
			p.setAntiAlias(true);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(4);
			// Always dashed, using the same 6-on/2-off pattern as an item that is not downloaded.
			p.setPathEffect(new DashPathEffect(new float[] {6, 2}, 0));
			canvas.drawRoundRect(
		            new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight()),
		            10, 10, p);
		}
	}
	/**
	 * Dialog that shows one supplied view without a title bar, sized to that view's content.
	 */
	final class ContentDialog extends Dialog {
		
		private View contentView;
		
		public ContentDialog(Context context, View contentView) {
			// Passes a fixed theme resource id to the Dialog constructor.
			super(context, 16973829);
			this.contentView = contentView;
		}

		@Override
		protected final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Android requires window features to be requested before content is set, so this call
			// has to come first.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(this.contentView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
	}
	/**
	 * Dialog with a date picker, a time picker and OK/Cancel buttons. Picking a day outside the
	 * optional min/max bounds snaps the date picker back to that bound and shows a toast. The
	 * pickers exist only after onCreate has run.
	 */
	private final class DateTimePickerDialog extends Dialog implements DatePicker.OnDateChangedListener
	{
		private DatePicker datePicker;
	    private TimePicker timePicker;
	    private Button okButton;
	    private Button cancelButton;
	    private View.OnClickListener okListener;
	    private View.OnClickListener cancelListener;
	    /**
	     * Millisecond bounds taken from a range domain; null means no bound on that side.
	     */
	    private Long minDate, maxDate;
	    
		public DateTimePickerDialog(Context context, String title, Long min, Long max) {
			super(context);
			super.setTitle(title);
			this.minDate = min;
			this.maxDate = max;
		}
		
		@Override
		protected final void onCreate(Bundle savedInstanceState)
		{
			// onCreate runs on the first show(), so setOkListener and setCancelListener must be
			// called before showing; listeners set later never reach the buttons.
			super.onCreate(savedInstanceState);
			ScrollView mainContainer = new ScrollView(getContext());
			LinearLayout layout = new LinearLayout(getContext());
			layout.setOrientation(LinearLayout.VERTICAL);
			this.datePicker = new DatePicker(getContext());
			this.timePicker = new TimePicker(getContext());
			LinearLayout buttonLayout = new LinearLayout(getContext());
			buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams buttonParams;
			this.okButton = new Button(getContext());
			this.okButton.setText(android.R.string.ok);
			this.cancelButton = new Button(getContext());
			this.cancelButton.setText(android.R.string.cancel);
			this.okButton.setOnClickListener(okListener);
			this.cancelButton.setOnClickListener(cancelListener);
			
			layout.addView(this.datePicker, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			layout.addView(this.timePicker, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			buttonParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			buttonParams.weight = 1; 
			buttonLayout.addView(this.okButton, buttonParams);
			buttonLayout.addView(this.cancelButton, buttonParams);
			layout.addView(buttonLayout, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			mainContainer.addView(layout);
			setContentView(mainContainer);
		}
		
		public final void setOkListener(View.OnClickListener listener) {
			this.okListener = listener;
		}
		
		public final void setCancelListener(View.OnClickListener listener) {
			this.cancelListener = listener;
		}
		
		public final long getSelectedTimeMillis()
		{				
			// Get the date stuff from DatePicker
			int year = this.datePicker.getYear();
			int month = this.datePicker.getMonth();
			int day = this.datePicker.getDayOfMonth();
			
			// Get the time stuff from TimePicker
			int hour = this.timePicker.getCurrentHour().intValue();
			int minute = this.timePicker.getCurrentMinute().intValue();
			
			// Load the whole stuff into a Calendar
			Calendar selectedDateTime = Calendar.getInstance();
			// Only year, month, day, hour and minute are set, so seconds and milliseconds keep the
			// values of the moment the Calendar was created.
			selectedDateTime.set(year, month, day, hour, minute);
			return selectedDateTime.getTimeInMillis();
		}
		
		/**
		 * Needs the pickers, so it may only be called after the dialog has been shown.
		 */
		public final void setTimeMillis(Long reference) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(reference);
			// init also registers this dialog as the date-change listener, which enables the bound
			// checks.
			datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), this);
			timePicker.setCurrentHour(new Integer(cal.get(Calendar.HOUR_OF_DAY)));
			timePicker.setCurrentMinute(new Integer(cal.get(Calendar.MINUTE)));
		}

		/**
		 * Both bound checks compare the picked day against the bound. The day's time of day comes
		 * from the current clock, because Calendar.set with three arguments leaves the clock
		 * fields alone.
		 */
		public final void onDateChanged(DatePicker view, int newYear, int newMonth, int newDay) {
			if (maxDate != null) {
				Calendar priorDate = Calendar.getInstance();
				priorDate.setTimeInMillis(maxDate);
				Calendar newDate = Calendar.getInstance();
				newDate.set(newYear, newMonth, newDay);
				// If the bound is before the picked moment, the day exceeds the maximum, so the
				// picker is reset to the maximum's own day and the minimum is not checked.
				if (maxDate.compareTo(new Long(newDate.getTimeInMillis())) < 0) {
					Toast.makeText(getContext(), localize(PopupString.ags_cannot_exceed_maximum_date) + ": " + dateFormat.format(maxDate), Toast.LENGTH_SHORT).show();
					datePicker.init(priorDate.get(Calendar.YEAR), priorDate.get(Calendar.MONTH), priorDate.get(Calendar.DAY_OF_MONTH), this);
					return;
				}
			}
			if (minDate != null) {
				Calendar priorDate = Calendar.getInstance();
				priorDate.setTimeInMillis(minDate);
				Calendar newDate = Calendar.getInstance();
				newDate.set(newYear, newMonth, newDay);
				// If the bound is after the picked moment, the picker is reset to the minimum's
				// day.
				if (minDate.compareTo(new Long(newDate.getTimeInMillis())) > 0) {
					Toast.makeText(getContext(), localize(PopupContainer.PopupString.ags_cannot_exceed_minimum_date) + ": " + dateFormat.format(minDate), Toast.LENGTH_SHORT).show();
					datePicker.init(priorDate.get(Calendar.YEAR), priorDate.get(Calendar.MONTH), priorDate.get(Calendar.DAY_OF_MONTH), this);
				}
			}
		}
	}	



	/**
	 * Spinner adapter for a domain. It shows labels, while valueKeys holds the stored codes at the
	 * same positions once refreshLabels has dropped the leading blank entry.
	 */
	private final class DomainSpinnerAdapter extends BaseAdapter {
		/**
		 * Stored codes, one per domain value, in the same order as values.
		 */
		String[] valueKeys;
		private String[] values = null;
		/**
		 * Displayed texts. Position 0 starts as an empty string so a spinner with no matching
		 * value shows a blank entry.
		 */
		String[] labels = null;
		private int[] colors;
		PopupFieldInfo fieldInfo;
			
		public DomainSpinnerAdapter(String[] values, int[] colors) {
			this.colors = colors;
			setValues(values);
		}
		
		public final void setValueKeys(String[] keys) {
			valueKeys = keys;
		}
		
		/**
		 * Copies the values into labels shifted by one. Values {"A","B"} give labels {"", "A",
		 * "B"}.
		 */
		private void setValues(String[] values) {
			this.values = values;
			this.labels = new String[values.length + 1];
			for (int i = 0; i < values.length; i++) {
				this.labels[i + 1] = values[i];
			}
			this.labels[0] = "";
		}
		
		/**
		 * Drops the blank first entry by showing values directly. The length check makes it run
		 * only once; after that, position i shows values[i] and matches valueKeys[i].
		 */
		public final void refreshLabels() {
			if (labels.length != values.length) {
				labels = values;
				this.notifyDataSetChanged();
			}
		}
		
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			// Builds a new label per call, which is also used for the dropdown rows. The colors
			// array must hold at least four entries because indices 1 to 3 are read.
			TextView label = new TextView(getContext());
			label.setText(labels[position]);
			label.setTextColor(textColor);
			label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			label.setPadding(10, 0, 10, 0);
			label.setMinHeight(getFieldHeight());
			label.setGravity(Gravity.CENTER_VERTICAL);
			label.setBackgroundDrawable(new RoundedStateDrawable(colors[1], colors[1], colors[2], colors[3]));
			label.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));
			return label;
		}
		@Override
		public final long getItemId(int pos) {
			return 0;
		}
		@Override
		public final Object getItem(int pos) {
			// Items are never read back through this adapter; callers use valueKeys or the
			// selected position.
			return null;
		}
		@Override
		public final int getCount() {
			return labels.length;
		}
	}
	
	/**
	 * Rounded-rectangle background with a filled down-pointing triangle near the right edge, used
	 * for spinners in edit mode. The constructor always passes radii of 7 and a stroke width of 2
	 * to the base shape.
	 */
	private final class DropdownShape extends RoundedRectShape {

		public DropdownShape(int strokeColor, int fillColor, float radiusX, float radiusY, int strokeWidth) {
			super(strokeColor, fillColor, 7f, 7f, 2);
		}

		@Override
		public final void draw(Canvas canvas) {
			Paint p = new Paint();
			Rect r = getBounds();
			super.draw(canvas);
			Path path = new Path();
			// The triangle is centred 30 px in from the right edge and halfway down, with a
			// half-size of 7 px: its tip is 7 px below centre and its 14 px base is 7 px above.
			float centerX = r.right - 30;
			float centerY = r.bottom / 2;
			float rad = 7.0f;
			p.setStyle(Paint.Style.FILL);
			p.setColor(textColor);
			
	           // draw downward-pointing triangle
            path.moveTo(centerX, centerY + rad);
            path.lineTo(centerX - rad, centerY - rad);
            path.lineTo(centerX + rad, centerY - rad);
            path.lineTo(centerX, centerY + rad);
          
            canvas.drawPath(path, p);
		}
	}
	
	/**
	 * Picks between two dropdown shapes by view state. A StateListDrawable uses the first state
	 * set that matches, so the order of these entries decides the look.
	 */
	private final class DropdownStateDrawable extends StateListDrawable {
		public DropdownStateDrawable(int normalStrokeColor, int normalFillColor, int pressedStrokeColor, int pressedFillColor) {
			// The window-unfocused entries come first, so a pressed or focused spinner in an
			// unfocused window still draws the normal shape.
			DropdownShape defaultDropdown = new DropdownShape(normalStrokeColor, normalFillColor, 7.0f, 7.0f, 2);						
			DropdownShape pressedDropdown = new DropdownShape(pressedStrokeColor, pressedFillColor, 7.0f, 7.0f, 2);						

			// window not focused
			this.addState(new int[] {android.R.attr.state_checked, -android.R.attr.state_window_focused}, defaultDropdown);
			this.addState(new int[] {-android.R.attr.state_checked, -android.R.attr.state_window_focused}, defaultDropdown);
			
			// pressed
			this.addState(new int[] {android.R.attr.state_checked, android.R.attr.state_pressed}, pressedDropdown);
			this.addState(new int[] {-android.R.attr.state_checked, android.R.attr.state_pressed}, pressedDropdown);
			
			// focused
		    this.addState(new int[] {android.R.attr.state_checked, android.R.attr.state_focused}, pressedDropdown);
			this.addState(new int[] {-android.R.attr.state_checked, android.R.attr.state_focused}, pressedDropdown);
			
			// default
			this.addState(new int[] {android.R.attr.state_checked}, defaultDropdown);
			// The last two entries match any checked or unchecked state, so every state set finds
			// some shape.
			this.addState(new int[] {-android.R.attr.state_checked}, defaultDropdown);
			
		}
	}
	
	/**
	 * Builds one MediaItemView per media info up front and hands back the same instance for a
	 * position every time. A view's loading state and bitmap therefore survive gallery scrolling.
	 */
	final class MediaAdapter extends BaseAdapter {
		Context context;
		ArrayList<MediaItemView> mediaViews = new ArrayList<MediaItemView>();
		
		public MediaAdapter(Context context, PopupMediaInfo[] mediaInfos, Graphic graphic) {
			this.context = context;
			for (PopupMediaInfo mediaInfo: mediaInfos) {
				MediaItemView view = new MediaItemView(this.context, mediaInfo, graphic);
				view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				mediaViews.add(view);
			}
		}
		
		@Override
		public final int getCount() {
			return mediaViews.size();
		}
		@Override
		public final Object getItem(int position) {
			return new Integer(position);
		}
		@Override
		public final long getItemId(int position) {
			return position;
		}
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			// The cached view is recoloured on each request so colours changed after construction
			// still reach views not yet attached.
			MediaItemView v = mediaViews.get(position);
			applyBackgroundTo(v);
			applyTextColorTo(v);
			return v;
		}
	}
	/**
	 * One media entry: a title, a spinner while loading, then a bitmap, or a red status message on
	 * failure, and a two-line caption. loadMedia does the slow work on the executor and reports to
	 * handler, which applies the result on the thread that built the view.
	 */
	final class MediaItemView extends LinearLayout {

		/**
		 * Message codes for handler. STATE_LOADING carries the success result as a Bundle;
		 * STATE_LOADED and STATE_CHART carry error text; STATE_FAILED removes the item's content.
		 */
		protected static final int STATE_LOADING = 0;
		protected static final int STATE_LOADED = 1;
		protected static final int STATE_CHART = 2;
		protected static final int STATE_FAILED = 3;
		
		/**
		 * Text size used for chart labels by all three chart builders.
		 */
		static final int CHART_TEXT_SIZE = 18;

		// media bitmap
		ImageView imageView = null;
		
		// stuff for chart media
		org.achartengine.chart.a chart = null;
		/**
		 * Last bitmap applied to imageView; set only on the handler's thread.
		 */
		Bitmap bitmap = null;
		TextView statusLabel = null;
		ProgressBar progressBar = null;

		// media info 
		PopupMediaInfo mediaInfo;
		Graphic graphic;
		String title = null;
		String caption = null;

		/**
		 * Set once any outcome has been handled; the gallery listener checks it so a selected item
		 * is loaded only once.
		 */
		boolean loaded = false;
		/**
		 * Bound to the looper of the thread that constructs the view. Messages sent from executor
		 * threads are therefore handled there, where views may be changed.
		 */
		final Handler handler = new Handler(new Handler.Callback() {
			@Override
			public final boolean handleMessage(Message msg) {
				// Any String payload becomes the status text first, before the message code
				// decides what else changes.
				if (msg.obj instanceof String && MediaItemView.this.statusLabel != null) {
					MediaItemView.this.statusLabel.setText((String) msg.obj);
				}
				switch(msg.what) {
					// The success path: shows the bitmap, removes the spinner and status label,
					// and asks the outer gallery to reselect the loaded position.
					case STATE_LOADING: {
						Bundle data = (Bundle) msg.obj;
						MediaItemView.this.bitmap = (Bitmap) data.getParcelable("bitmap");
						int pos = data.getInt("position");
						MediaItemView.this.imageView.setImageBitmap(MediaItemView.this.bitmap);
						MediaItemView.this.imageView.setVisibility(View.VISIBLE);
						MediaItemView.this.imageView.invalidate();
						MediaItemView.this.removeView(MediaItemView.this.statusLabel);
						MediaItemView.this.removeView(MediaItemView.this.progressBar);
						MediaItemView.this.progressBar = null;
						MediaItemView.this.statusLabel = null;
						loaded = true;
						MediaItemView.this.invalidate();
						selectGalleryItem(pos);
						break;
					}
					// Error path: removes the image and spinner, then falls through so the status
					// label that already holds the message becomes visible.
					case STATE_LOADED:
						// error loading
						loaded = true;
						MediaItemView.this.removeView(MediaItemView.this.imageView);
						MediaItemView.this.removeView(MediaItemView.this.progressBar);
						MediaItemView.this.progressBar = null;
						MediaItemView.this.imageView = null;
						// falls through to show the status label
					case STATE_CHART:
						// Used alone for the out-of-memory case: the spinner and image stay, and
						// the message shows below them.
						MediaItemView.this.statusLabel.setVisibility(View.VISIBLE);
						MediaItemView.this.invalidate();
						break;
					// Used when no image URL was given. If this is the only media entry, the whole
					// media section is removed from the popup instead of showing an empty slot.
					case STATE_FAILED:
						MediaItemView.this.removeView(MediaItemView.this.progressBar);
						MediaItemView.this.removeView(MediaItemView.this.imageView);
						if (popupInfo.getMediaInfos() != null && popupInfo.getMediaInfos().length == 1) {
							PopupView.this.removeView(mediaContainer);
							PopupView.this.requestLayout();
							PopupView.this.invalidate();
						}
						MediaItemView.this.progressBar = null;
						MediaItemView.this.imageView = null;
						MediaItemView.this.loaded = true;
						break;
					default:
						break;
				}
				return true;
			}
		});
		/**
		 * Builds the title, hidden image, hidden status label, spinner and caption in that order.
		 * Title and caption may contain {field} tokens, which formatFieldValue with null field
		 * info replaces with attribute values.
		 */
		public MediaItemView(Context context, PopupMediaInfo mediaInfo, Graphic graphic) {
			super(context);
			setOrientation(LinearLayout.VERTICAL);
			setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, 20);
			
			this.mediaInfo = mediaInfo;
			this.graphic = graphic;
			this.title = formatFieldValue(this.mediaInfo.getTitle(), null);
			
			TextView label = new TextView(getContext());
			label.setText(this.title);
			label.setTextColor(PopupView.this.textColor);
			label.setTag(TAG_LABEL);
			label.setGravity(Gravity.CENTER);
			addView(label, params);
			
			imageView = new ImageView(getContext());
			imageView.setAdjustViewBounds(true);
			imageView.setVisibility(View.GONE);
			
			statusLabel = new TextView(getContext());
			statusLabel.setTextColor(Color.RED);
			statusLabel.setTypeface(Typeface.DEFAULT_BOLD,  Typeface.BOLD);
			statusLabel.setVisibility(View.GONE);
			statusLabel.setGravity(Gravity.CENTER);
			
			
			progressBar = new ProgressBar(getContext());
			progressBar.setIndeterminate(true);
			// The spinner gets zero height and weight 1, so it fills whatever space the other
			// children leave.
			addView(progressBar, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1));
			
			addView(imageView, params);
			// A fixed 350 px height keeps the error message's slot roughly the size of a loaded
			// item.
			addView(statusLabel, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 350));
	
			this.caption = formatFieldValue(this.mediaInfo.getCaption(), null);
			TextView captionLabel = new TextView(getContext());
			captionLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			captionLabel.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
			captionLabel.setTextColor(PopupView.this.textColor);
			captionLabel.setTag(TAG_LABEL);
			captionLabel.setLines(2);
			captionLabel.setGravity(Gravity.CENTER);
			captionLabel.setText(this.caption);
			addView(captionLabel);
			
			// postInvalidate is used so the redraw request is also valid when the constructor does
			// not run on the UI thread.
			this.postInvalidate();
		}

		/**
		 * Queues one background job that builds a bitmap for the media type and posts exactly one
		 * message back to handler. position is returned with a successful result so the outer
		 * gallery can reselect it.
		 */
		public final void loadMedia(final int position) {
						
			final Runnable eventLoop = new Runnable() {
				@Override
				public final void run() {

					Bitmap bitmap = null;
					// download/load remote resource
					try {
						// Charts are built from the graphic's attribute values for the chart's
						// fields. Any other media type falls to default and posts success with a
						// null bitmap.
						switch(mediaInfo.getType()) {
							case COLUMNCHART:
								chart = createBarChart(true);
								bitmap = renderChartToBitmap(chart);
								break;
								
							case BARCHART:
								chart = createBarChart(false);
								bitmap = renderChartToBitmap(chart);
								break;
							
							case LINECHART:
								chart = createLineChart();
								bitmap = renderChartToBitmap(chart);
								break;
								
							case PIECHART:
								chart = createPieChart();
								// createPieChart returns null when no value is above zero; that is
								// reported as invalid pie data rather than drawn as an empty
								// chart.
								if (chart == null) {
									handler.obtainMessage(STATE_LOADED, localize(PopupString.ags_data_for_pie_chart_is_invalid)).sendToTarget();
									return;
								}
								bitmap = renderChartToBitmap(chart);
								break;
								
							case IMAGE: {
								PopupImageMediaValue imageValue = (PopupImageMediaValue) mediaInfo.getValue();
								String url = formatFieldValue(imageValue.getSourceURL(), null);
								// Missing URLs go to STATE_FAILED, which removes the entry's
								// content.
								if (url != null && url != "") {
									bitmap = downloadImage(url);
								} else {
									handler.obtainMessage(STATE_FAILED, localize(PopupString.ags_no_url_provided)).sendToTarget();
									return;
								}
								break;
							}
							default:
								break;
						}
					} catch (MediaLoadException loadError) {
						// MediaLoadExceptions already carry a localized message, so it is shown as
						// it is.
						handler.obtainMessage(STATE_LOADED, loadError.getMessage()).sendToTarget();
						return;
					} catch (OutOfMemoryError memError) {
						// Out-of-memory errors outside downloadImage, such as while drawing a
						// chart, are reported with STATE_CHART, which keeps the spinner visible.
						handler.obtainMessage(STATE_CHART, localize(PopupString.ags_out_of_memory_when_retrieving_medium)).sendToTarget();
						return;
					}

					// On success the bitmap and position travel together in a Bundle set as the
					// message's obj.
					Message m = handler.obtainMessage(STATE_LOADING);
					Bundle data = new Bundle();
					data.putParcelable("bitmap", bitmap);
					data.putInt("position", position);
					m.obj = data;
					m.sendToTarget();
				}
			};
			// The pool allows up to five loads at once; calling this after onDetachedFromWindow
			// has shut the pool down throws RejectedExecutionException here.
			executor.submit(eventLoop);
		}

		/**
		 * Decode a bitmap with purgeable, shareable options
		 * @param byteArray the encoded image data
		 */
		private static Bitmap decodeBitmap(byte[] byteArray) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
		    // Purgeable, input-shareable decoding lets the platform reclaim pixel memory of
		    // bitmaps that are not drawn and decode them again later.
		    options.inInputShareable = true;
		    options.inPurgeable = true;
		    
		    return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
		}
		
		/**
		 * Download an image from a remote location and return a Bitmap object
		 * 
		 * @param sourceURL the url of the remote location of the image
		 * @return a new bitmap object corresponding to the image data retrieved from the url
		 * @throws MediaLoadException if the url is invalid, the data cannot be read, or memory runs out
		 */
		final Bitmap downloadImage(String sourceURL) throws MediaLoadException {
			
			// Reads the whole response into memory before decoding. Malformed URLs, I/O errors and
			// running out of memory each map to their own localized MediaLoadException.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			InputStream input = null;
			try {
				// download and read the bytes
				URL url = new URL(sourceURL);
	    		input = url.openStream();
	    		byte[] byteBuffer = new byte[4096];
	    		int n = 0;
	
	    		// Copies in 4096-byte chunks until read returns -1 at end of stream; the loop also
	    		// stops on a zero-length read.
	    		while ((n = input.read(byteBuffer)) > 0) {
	    		    bos.write(byteBuffer, 0, n);
	    		}  
	    		  		
	    		byte[] byteArray = bos.toByteArray();
	    		// Returns null when the bytes are not an image; the handler then shows an empty
	    		// image slot.
	    		return decodeBitmap(byteArray);
   
			} catch (MalformedURLException e) {
				throw new MediaLoadException(localize(PopupString.ags_cannot_load_image_due_to_an_invalid_url));
			} catch (IOException e) {
				throw new MediaLoadException(localize(PopupString.ags_cannot_load_image));
			} catch (OutOfMemoryError e) {
				throw new MediaLoadException(localize(PopupString.ags_cannot_load_image_due_to_low_memory));
			} finally {
				// clean up 
				try {
					// Both streams are closed here whatever happened above, and errors while
					// closing are only printed.
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		/**
		 * Render a chart to a Bitmap that can be placed in an ImageView.
		 * 
		 * @param chart the chart to draw
		 */
		static Bitmap renderChartToBitmap(org.achartengine.chart.a chart) {
			// Gives the chart a canvas over a new 512 by 512 ARGB_8888 bitmap, then round-trips
			// that bitmap through PNG bytes and decodeBitmap. This yields a purgeable copy, and
			// the full-size original is recycled.
			int width = 512, height = 512;
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			chart.a(canvas, 0, 0, width, height, new Paint());
			byte[] chartBytes = null;
			
			// convert to png in order to convert back to bitmap
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Quality 100 is passed, which PNG ignores because it is lossless; the bytes stay null
			// when compression fails.
			if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
				chartBytes = stream.toByteArray();
			}
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Bitmap image = decodeBitmap(chartBytes);
			// Recycled only after decoding has produced the copy, since the copy is built from the
			// PNG bytes and not from this bitmap.
			bitmap.recycle();
			return image;
		}

		/**
		 * Returns two colours for chart slot index. The index wraps over the 15 pairs in the
		 * array: index 17 uses pair 2. An app resource named color_ramp_N_dark/_light overrides a
		 * pair, but only when both names exist.
		 */
		private int[] rampColors(int index) {
			int position = index;
			// each color ramp entry has two values (light/dark)
			if (index >= rampColors.length / 2) {
				// roll over if past the end of the list
				position = (index % (rampColors.length / 2));				
			}
			
			String metaColor = index + " " + position;
			
			// look for corresponding colors (light/dark)
			int[] colors = new int[2];
			Context context = getContext().getApplicationContext();
			Resources res = context.getResources();
			String pkgId = context.getPackageName();
			// getIdentifier returns 0 for a missing name, which is why both ids are checked before
			// use.
			int darkResId = res.getIdentifier("color_ramp_" + position + "_dark", "color", pkgId);
			int lightResId = res.getIdentifier("color_ramp_" + position + "_light", "color", pkgId);
			
			if (darkResId != 0 && lightResId != 0) {
				colors[0] = res.getColor(darkResId);
				colors[1] = res.getColor(lightResId);
			} else {
				// Entry 2N goes into colors[0] and entry 2N+1 into colors[1], matching the
				// dark/light order used for resources.
				colors[0] = Color.parseColor(rampColors[position * 2]);
				colors[1] = Color.parseColor(rampColors[position * 2 + 1]);
			}
			return colors;
		}

		/**
		 * Line chart with one series, named after the media title, that has one point per chart
		 * field. Points sit at x = 1..n, y is the attribute value rounded to one decimal or 0 when
		 * absent, and the x axis is labelled with each field's label or name.
		 */
		final org.achartengine.chart.f createLineChart() {
			PopupChartMediaValue chartValue = (PopupChartMediaValue) mediaInfo.getValue();
			XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
			
			renderer.D();
			renderer.l();
			renderer.a((float) CHART_TEXT_SIZE);
			renderer.b(5.0f);
			renderer.e(backgroundColor);
			renderer.a(getChartPadding());
			renderer.a(Paint.Align.RIGHT);
			renderer.b(Paint.Align.RIGHT);
			renderer.b(textColor);
			renderer.c(textColor);			
			
			// One colour and one point style give one series renderer, matching the single series
			// added below.
			int[] colors = new int[]{Color.RED};
			PointStyle[] styles = new PointStyle[]{ PointStyle.DIAMOND };
			
			for (int i = 0, len = colors.length; i < len; i++) {
				
				// bars on line chart are for series, not labels
				org.achartengine.renderer.c r = new org.achartengine.renderer.c();
				r.e();
				r.b(colors[i]);
				r.a(styles[i]);
				renderer.a(r);
			}
			
			// add series
			double[] xValues;
			double[] yValues;
			
			org.achartengine.model.g dataset = new org.achartengine.model.g();
			org.achartengine.model.h series = new org.achartengine.model.h(title);
			
			String[] fields = chartValue.getFields();
			xValues = new double[fields.length];
			yValues = new double[fields.length];
			// x positions start at 1, so field i sits at x = i + 1 and lines up with the label
			// added for it.
			for (int i = 0; i < fields.length; i++) {
				xValues[i] = i + 1;
				Object attrValue = graphic.getAttributeValue(fields[i]);
				double yValue;
				if (attrValue == null) {
					yValue = 0.0;
				} else {
					// Goes through the value's decimal text so rounding is exact: "3.14159"
					// becomes 3.1 and "2.25" becomes 2.3 with HALF_UP. Non-numeric text makes
					// BigDecimal throw NumberFormatException.
					yValue = new BigDecimal(attrValue.toString()).setScale(1, RoundingMode.HALF_UP).doubleValue();
				}
				yValues[i] = yValue;
			}

			// maxYValue starts at the smallest positive double and minYValue at 0. Any value
			// raises or lowers them, and with no negatives the lower bound stays 0.
			double maxYValue = Double.MIN_VALUE;
			double minYValue = 0.0;
			for (int i = 0, len = xValues.length; i < len; i++) {
				maxYValue = yValues[i] > maxYValue ? yValues[i] : maxYValue;
				minYValue = yValues[i] < minYValue ? yValues[i] : minYValue;
				series.a(xValues[i], yValues[i]);
			}
			
			dataset.a(series);
						
			// add labels
			double i = 1.0;
			// Every chart field needs a PopupFieldInfo, because getLabel is called on the result
			// without a null check.
			for (String fieldName: chartValue.getFields()) {
				PopupFieldInfo fieldInfo = popupInfo.getFieldInfo(fieldName);
				String label = (fieldInfo.getLabel() == null) ? fieldName : fieldInfo.getLabel();
				renderer.a(i++, label);
			}

			// add padding
			renderer.a(0.5);
			renderer.b(xValues.length + 0.5);
			renderer.c(minYValue);
			renderer.d(maxYValue + 1.0);
			
			renderer.N();
			renderer.d(xValues.length + 1);
			
			return new org.achartengine.chart.f(dataset, renderer);
		}
		
		/**
		 * Pie chart with one slice per field, coloured by rampColors. A negative value makes the
		 * whole chart invalid and throws. Returns null when every value is zero or there are no
		 * fields, so loadMedia can show a message instead.
		 */
		final org.achartengine.chart.g createPieChart() throws MediaLoadException {
			PopupChartMediaValue chartValue = (PopupChartMediaValue) mediaInfo.getValue();
			// A chart without a field list counts as zero fields, which leads to the null return
			// below.
			int fieldCount = chartValue.getFields() == null ? 0 : chartValue.getFields().length;
			
			org.achartengine.renderer.a renderer = new org.achartengine.renderer.a();
			renderer.a((float) CHART_TEXT_SIZE);
			renderer.c(textColor);
			renderer.a(getChartPadding());
			renderer.l();
			
			// add colors
			for (int i = 0; i < fieldCount; i++) {
				// Colour renderers are added per field index in the same order as the values, so
				// slice i uses ramp slot i.
				int[] colors = this.rampColors(i);
				org.achartengine.renderer.b seriesRenderer = new org.achartengine.renderer.b();
				seriesRenderer.b(colors[0]);
				seriesRenderer.a(colors[1]);
				renderer.a(seriesRenderer);
			}
			
			// add values, with labels if available
			org.achartengine.model.a dataset = new org.achartengine.model.a(this.title);
			if (fieldCount > 0) {
				for (String fieldName: chartValue.getFields()) {					
					PopupFieldInfo fieldInfo = popupInfo.getFieldInfo(fieldName);
					String fieldLabel = (fieldInfo.getLabel() == null) ? fieldName : fieldInfo.getLabel();
					Object attrValue = graphic.getAttributeValue(fieldName);
					// Parsed with Double.parseDouble, unlike the bar and line charts, so the value
					// is not rounded.
					double fieldValue = (attrValue == null) ? 0.0 : Double.parseDouble(attrValue.toString());
					
					// don't create chart if value is negative
					if (fieldValue < 0.0) {
						throw new MediaLoadException("Invalid chart");
					}
					dataset.a(fieldLabel, fieldValue);
				}
			}
			
			// don't create chart if values are all 0
			boolean showChart = false;
			// Finds any value above zero; values 0, 0, 0 leave showChart false.
			for (int i = 0; i < dataset.c(); i++) {
				if (dataset.b(i) > 0) {
					showChart = true;
					break;
				}
			}
			if (!showChart) {
				// No slice to draw; loadMedia turns this into the invalid-pie-data message.
				return null;
			}
			
			return new org.achartengine.chart.g(dataset, renderer);
		}

		/**
		 * Bar chart with one series of rounded field values and one ramp colour renderer per
		 * field. COLUMNCHART passes true, which selects Orientation.HORIZONTAL, and BARCHART
		 * passes false, which selects VERTICAL.
		 */
		final BarChart createBarChart(boolean vertical) {
			PopupChartMediaValue chartValue = (PopupChartMediaValue) mediaInfo.getValue();
			int fieldCount = chartValue.getFields() == null ? 0 : chartValue.getFields().length;
			XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
			
			// add colors
			for (int i = 0; i < fieldCount; i++) {
				int[] colors = this.rampColors(i);
				org.achartengine.renderer.b r = new org.achartengine.renderer.b();
				r.b(colors[0]);
				r.a(colors[1]);
				renderer.a(r);
			}
			// The flag is mapped to the renderer's orientation constant exactly as written here.
			renderer.a(vertical ? XYMultipleSeriesRenderer.Orientation.HORIZONTAL: XYMultipleSeriesRenderer.Orientation.VERTICAL);
			renderer.a((float) CHART_TEXT_SIZE);
			renderer.b(textColor);
			renderer.c(textColor);
			renderer.e(backgroundColor);
			renderer.S();
			renderer.l();
			renderer.a(getChartPadding());
			renderer.e(0.2);
			renderer.a(Paint.Align.RIGHT);
			renderer.b(Paint.Align.RIGHT);
	
			org.achartengine.model.g dataset = new org.achartengine.model.g();
			// Same bound seeding as the line chart: the lower bound never rises above 0.
			double maxYValue = Double.MIN_VALUE;
			double minYValue = 0.0;
			
			if (fieldCount > 0) {
				org.achartengine.model.a series = new org.achartengine.model.a(mediaInfo.getTitle());
				
				// iterate values, using labels if possible 
				double i = 1.0;
				for (String fieldName: chartValue.getFields()) {
					
					PopupFieldInfo fieldInfo = popupInfo.getFieldInfo(fieldName);
					String label = (fieldInfo.getLabel() == null) ? fieldName : fieldInfo.getLabel();
					Object attrValue = graphic.getAttributeValue(fieldName);
					
					double yValue;
					if (attrValue == null) {
						yValue = 0.0;
					} else {
						// Rounded to one decimal with HALF_UP through BigDecimal, as in the line
						// chart.
						yValue = new BigDecimal(attrValue.toString()).setScale(1, RoundingMode.HALF_UP).doubleValue();
					}
					renderer.a(i++, label);
					series.a(yValue);
					maxYValue = yValue > maxYValue ? yValue : maxYValue;
					minYValue = yValue < minYValue ? yValue : minYValue;
				}
				
				// The series goes into the dataset only when at least one field exists; with no
				// fields the dataset stays empty.
				dataset.a(series.d());
			}
			renderer.a(0.5);
			renderer.c(minYValue);
			renderer.d(maxYValue);
			renderer.b(fieldCount + 0.5);
			renderer.N();
			renderer.d(fieldCount);	
			return new BarChart(dataset, renderer, BarChart.Type.DEFAULT);
		}
		
		/**
		 * Chart padding as four values: {20, 10, 20, 10} when the screen is taller than wide, and
		 * {10, 20, 10, 20} otherwise.
		 */
		private int[] getChartPadding() {
			if (PopupView.this.screenHeight > PopupView.this.screenWidth) {
				return new int[]{20, 10, 20, 10};
			}
			return new int[]{10, 20, 10, 20};
		}
	}

	/**
	 * Shape drawable that paints a rounded rectangle filling its bounds, first filled and then
	 * outlined, with the given colours, corner radii and stroke width.
	 */
	private class RoundedRectShape extends ShapeDrawable {
		
		int strokeColor;
		int fillColor;
		float radiusX;
		float radiusY;
		int strokeWidth;
		
		public RoundedRectShape(int strokeColor, int fillColor, float radiusX, float radiusY, int strokeWidth) {
			this.strokeColor = strokeColor;
			this.fillColor = fillColor;
			this.radiusX = radiusX;
			this.radiusY = radiusY;
			this.strokeWidth = strokeWidth;
		}

		@Override
		public void draw(Canvas canvas) {
			// A new Paint is made per draw and reused for both passes, so every setting for the
			// second pass is set again.
			Paint p = new Paint();
			Rect r = this.getBounds();
			
			RectF rectangle = new RectF(r.left, r.top, r.right, r.bottom);
			
			// fill
            p.setAntiAlias(true);
            p.setColor(fillColor);
            p.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(rectangle, radiusX, radiusY, p);
               
            // stroke
            p.setStrokeWidth(strokeWidth);
            // The stroke is drawn after the fill so the outline stays visible on top.
            p.setAntiAlias(true);
            p.setColor(strokeColor);
            p.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(rectangle, radiusX, radiusY, p);		
        }
		
	}
	
	/**
	 * Rounded-rectangle background for field views; the state order is the same as in
	 * DropdownStateDrawable, so unfocused windows never show the pressed shape.
	 */
	private final class RoundedStateDrawable extends StateListDrawable {
		public RoundedStateDrawable(int normalStrokeColor, int normalFillColor, int pressedStrokeColor, int pressedFillColor) {
			RoundedRectShape defaultRoundRect = new RoundedRectShape(normalStrokeColor, normalFillColor, 7.0f, 7.0f, 2);						
			RoundedRectShape pressedRoundRect = new RoundedRectShape(pressedStrokeColor, pressedFillColor, 7.0f, 7.0f, 2);						

			// window not focused
			this.addState(new int[] {android.R.attr.state_checked, -android.R.attr.state_window_focused}, defaultRoundRect);
			this.addState(new int[] {-android.R.attr.state_checked, -android.R.attr.state_window_focused}, defaultRoundRect);
			
			// pressed
			this.addState(new int[] {android.R.attr.state_checked, android.R.attr.state_pressed}, pressedRoundRect);
			this.addState(new int[] {-android.R.attr.state_checked, android.R.attr.state_pressed}, pressedRoundRect);
			
			// focused
		    this.addState(new int[] {android.R.attr.state_checked, android.R.attr.state_focused}, pressedRoundRect);
			this.addState(new int[] {-android.R.attr.state_checked, android.R.attr.state_focused}, pressedRoundRect);
			
			// default
			this.addState(new int[] {android.R.attr.state_checked}, defaultRoundRect);
			this.addState(new int[] {-android.R.attr.state_checked}, defaultRoundRect);
			
		}
	}
	
	/**
	 * Arrow background for the attachment action label, with the same state ordering as the other
	 * state drawables.
	 */
	private final class ArrowStateDrawable extends StateListDrawable {
		ArrowStateDrawable(int normalStrokeColor, int normalFillColor, int pressedStrokeColor, int pressedFillColor) {
			ArrowShape defaultArrow = new ArrowShape(normalStrokeColor, normalFillColor, 1);						
			ArrowShape pressedArrow = new ArrowShape(pressedStrokeColor, pressedFillColor, 1);						

			// window not focused
			this.addState(new int[] {android.R.attr.state_checked, -android.R.attr.state_window_focused}, defaultArrow);
			this.addState(new int[] {-android.R.attr.state_checked, -android.R.attr.state_window_focused}, defaultArrow);
			
			// pressed
			this.addState(new int[] {android.R.attr.state_checked, android.R.attr.state_pressed}, pressedArrow);
			this.addState(new int[] {-android.R.attr.state_checked, android.R.attr.state_pressed}, pressedArrow);
			
			// focused
		    this.addState(new int[] {android.R.attr.state_checked, android.R.attr.state_focused}, pressedArrow);
			this.addState(new int[] {-android.R.attr.state_checked, android.R.attr.state_focused}, pressedArrow);
			
			// default
			this.addState(new int[] {android.R.attr.state_checked}, defaultArrow);
			this.addState(new int[] {-android.R.attr.state_checked}, defaultArrow);
		}
	}

	/**
	 * Down-pointing triangle centred in its bounds, filled and then outlined.
	 */
	private final class ArrowShape extends ShapeDrawable {

		int strokeColor, fillColor, strokeWidth;
		ArrowShape(int strokeColor, int fillColor, int strokeWidth) {
			this.strokeColor = strokeColor;
			this.fillColor = fillColor;
			this.strokeWidth = 1;
		}
		
		@Override
		public final void draw(Canvas canvas) {
			Paint p = new Paint();
			p.setAntiAlias(true);
			Rect r = this.getBounds();
			Path path = new Path();
			// Size scales with the height: for bounds 75 px high, centerY is 75/2 = 37 by integer
			// division and the half-size is 37/2.5 = 14.8 px.
			float centerX = r.right / 2;
			float centerY = r.bottom / 2;
			float rad = centerY / 2.5f;
			
            // draw downward-pointing triangle
            path.moveTo(centerX, centerY + rad);
            path.lineTo(centerX - rad, centerY - rad);
            path.lineTo(centerX + rad, centerY - rad);
            path.lineTo(centerX, centerY + rad);
            
			// Fill first, then outline over the same path.
			p.setStyle(Paint.Style.FILL);
			p.setColor(fillColor);
            canvas.drawPath(path, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(strokeWidth);
            p.setColor(strokeColor);
            canvas.drawPath(path, p);
		}
	}

	// chart color ramp, as dark/light pairs
	static String[] rampColors = new String[]{"#FFB9D6F7", "#FF284B70", "#FFFBB7B5", "#FF702828", 
												"#FFB8C0AC", "#FF5F7143", "#FFFDE79C", "#FFF6BC0C", 
												"#FFA9A3BD", "#FF382C6C", "#FFB1A1B1", "#FF50224F", 
												"#FF9DC2B3", "#FF1D7554", "#FFB5B5B5", "#FF4C4C4C", 
												"#FF98C1DC", "#FF0271AE", "#FFC1C0AE", "#FF706E41", 
												"#FFADBDC0", "#FF446A73", "#FF2F8CE2", "#FF0C3E69",
												"#FFDCDCDC", "#FF757575", "#FFF4F4F4", "#FFB7B7B7", 
												"#FFF4F4F4", "#FFA3A3A3"};

	
	/**
	 * Locale taken once, when the class loads; formatValue uses it for every number.
	 */
	private static final NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());

	/**
	 * Looks up user-facing text through PopupContainer's string table, so every message in this
	 * class goes through one place.
	 */
	static String localize(PopupString id) {
		return PopupContainer.getString(id);
	}

	/**
	 * The feature being shown; its attribute map is read for display and written by
	 * collectEditedAttributes.
	 */
	Graphic graphic;
	/**
	 * Optional listener that will apply to a number of user-defined events.
	 */
	PopupEditingListener editingListener = null;
	PopupInfo popupInfo;
	/**
	 * The dialog shown for an attachment tap in edit mode. It may be a caller-supplied dialog set
	 * with setEditAttachmentDialog, in which case showAttachmentDialog reuses it.
	 */
	Dialog editAttachmentDialog;
	/**
	 * The last dialog this class built itself; comparing against it tells a built dialog from a
	 * caller-supplied one.
	 */
	private Dialog builtAttachmentDialog;
	/**
	 * Attachment list as last loaded from the server; resetAttachments restores the gallery from
	 * it and drops edits.
	 */
	ArrayList<AttachmentInfo> originalAttachments;
	// stored selectedType in case a coded-value domain wants to use inherited domain during editing
	FeatureType selectedType = null;
	/**
	 * Default-locale date format shared by all instances for date attributes and bound messages.
	 */
	static final DateFormat dateFormat = DateFormat.getDateInstance();
	/**
	 * Runs media loads and attachment downloads. It is shut down on detach and replaced on the
	 * next attach.
	 */
	ExecutorService executor = Executors.newFixedThreadPool(5);

	// keep track of which attachments were downloaded
	HashMap<Integer, AttachmentDownloadStatus> downloadStatuses = new HashMap<Integer, AttachmentDownloadStatus>();
	// keep track of attachment IDs for deletion
	ArrayList<Integer> deletedAttachmentIds = new ArrayList<Integer>();
	// keep track of attachments that were just added (since their ID won't be set)
	HashMap<AttachmentInfo, File> addedAttachments = new HashMap<AttachmentInfo, File>();
	
	// dimensions of the screen to maintain reasonable page size
	int screenWidth;
	int screenHeight;
	
	// attachment
	Gallery attachmentGallery;
	/**
	 * Created only when the layer supports attachments; many methods use a null check on it to
	 * skip attachment work.
	 */
	AttachmentAdapter attachmentAdapter;
	ArrayList<AttachmentInfo> attachments;
	TextView attachmentCountLabel;
	ProgressBar attachmentProgress;
	/**
	 * The attachment most recently tapped; the dialog actions, openSelected and downloadSelected
	 * act on it.
	 */
	AttachmentInfo selectedAttachment;
	LinearLayout attachmentsContainer;
	/**
	 * Object id read from the graphic, or -1 when none was found; it is also part of every cache
	 * file name.
	 */
	int objectId;
	/**
	 * When false, cache files are marked for deletion when the VM exits and their modified time is
	 * refreshed after each download.
	 */
	boolean keepDownloads;
	/**
	 * Directory for downloaded and added files. While it is null, getAttachmentFile returns null,
	 * so no cache file is read or written.
	 */
	File cacheDir;

	// image media
	InfiniteGallery gallery;
	// media
	LinearLayout mediaContainer;
	/**
	 * Inner gallery for media. Its parent is this view when there is one media item, and the
	 * container with the arrow labels otherwise; setEditing depends on this.
	 */
	private InfiniteGallery mediaGallery;
	
	// indicate whether we are in edit mode
	boolean editing;
	
	// description html and views
	WebView descriptionView;
	/**
	 * Description with attribute tokens already replaced and HTML-encoded, ready to wrap in a font
	 * tag.
	 */
	String descriptionHtml;
	
	// views that can be in view/edit mode
	LinearLayout fieldsContainer;
	/**
	 * Value views in the order rebuildFields added them. Position i pairs with fieldLabelViews
	 * position i.
	 */
	ArrayList<View> fieldValueViews;
	ArrayList<View> fieldLabelViews;
	/**
	 * Current value of each field keyed by its value view's id. rebuildFields seeds it with the
	 * original attributes, and edits replace entries.
	 */
	HashMap<Integer, Object> editedValues;
	// keep track of focused view in order to clear when a different one is selected
	View focusedView;
	
	// color corresponding to field value backgrounds
	int backgroundColor;
	// color for text labels (and edit value foreground color)
	int textColor;
	// darker color for hint text
	int hintColor;
	// color for pressed attachment action buttons
	int accentColor;
	// colors used for button/field background
	private int[] colorScheme;
	
	/**
	 * Title shown at the top; refreshTitle substitutes tokens into it again after attributes
	 * change.
	 */
	TextView titleView;
	/**
	 * Fixed id that lets the recursive colour walkers recognise the description WebView.
	 */
	private static final int WEB_VIEW_ID = 42;
	private static final int DOWNLOAD_REQUEST_ID = 101;
	private static final int DELETE_REQUEST_ID = 102;
	/**
	 * Value views get ids 201, 202, ... in build order, which also gives them a focus order.
	 */
	private static final int FIELD_ID_BASE = 201;
	/**
	 * Tag values read by applyColorByTag to decide how a view is recoloured when the theme
	 * changes.
	 */
	static final int TAG_BACKGROUND = 0;
	private static final int TAG_SURFACE = 1;
	static final int TAG_LABEL = 2;
	private static final int TAG_INVERSE_LABEL = 3;
	/**
	 * When true the description replaces the field list in view mode, and the fields appear only
	 * while editing.
	 */
	private boolean hasDescription;
	
	/**
	 * 0 means not yet computed; getFieldHeight fills it in on first use.
	 */
	private int fieldHeight;
	
	/**
	 * State of one attachment's cache file. UNKNOWN is returned for ids with no entry.
	 */
	enum AttachmentDownloadStatus {
		UNKNOWN, DOWNLOADED, DOWNLOADING, NOT_DOWNLOADED, ERROR;
		/**
		 * An enum constant is a single shared instance, so this message is shared by every
		 * attachment in the ERROR state.
		 */
		String errorMessage = null;
	}
	
	/**
	 * Create a popup window for a graphic based on the provided {@link PopupInfo}. Styling is determined by the {@link PopupContainer} and the
	 * user-defined values stored within the {@link PopupInfo}.
	 * 
	 * @param popupInfo defines the text of the popup and the possible attributes to be displayed
	 * @param attrs provides the attributes of the selected {@link Graphic}, as well as geometry and symbol information
	 */
	public PopupView(Context context, PopupInfo popupInfo, Graphic attrs) {
		super(context);
		
		// Both arguments are checked before any use, and the message names each one that is
		// missing.
		if (popupInfo == null || attrs == null) {
			String errorMessage = "The following argument(s) cannot be null:";
			if (popupInfo == null) errorMessage += " PopupInfo";
			if (attrs == null) errorMessage += " Graphic";
			throw new IllegalArgumentException(errorMessage);
		}
		// Field infos and layer data are read below, so an uninitialised PopupInfo is rejected
		// here.
		if (!popupInfo.isInitialized()) {		
			throw new IllegalArgumentException("PopupInfo is not initialized");
		}
		this.graphic = attrs;
		
		this.popupInfo = popupInfo;
		// Default palette. applyBackgroundColor, applyTextColor and setColorScheme replace these
		// values later.
		this.backgroundColor = Color.BLACK;
		this.textColor = -1645341;
		// Hints use the text colour at half its HSV brightness.
		this.hintColor = darkenColor(this.textColor);
		this.accentColor = -1991424;
		this.colorScheme = new int[] { -1722724272, -14671840, -1991424, -14671840 };

		// assign selected type if it exists
		String typeIdFieldName = PopupInfoUtil.getTypeIdField(popupInfo);
		// String.valueOf turns a missing attribute into "null", which then matches no type id, so
		// selectedType stays null.
		if (typeIdFieldName != null && typeIdFieldName != "") {
			
			String selectedTypeId = String.valueOf(attrs.getAttributeValue(typeIdFieldName));
			Map<String, FeatureType> types = PopupInfoUtil.getTypes(popupInfo);
			if (types != null) {
				for (FeatureType type: types.values()) {
					if (type.getId().equals(selectedTypeId)) {
						selectedType = type;
						break;
					}
				}
			}
		}
		
		setBackgroundColor(this.backgroundColor);
		setTag(TAG_BACKGROUND);
		this.setOrientation(VERTICAL);
		this.setPadding(20, 10, 20, 10);
		// The screen size sets the minimum size and chooses the chart padding orientation.
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		// A minimum of the full screen makes each popup fill a page of the enclosing gallery.
		setMinimumWidth(screenWidth);
		setMinimumHeight(screenHeight);
		
		
		// title
	    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    p.setMargins(0, 0, 0, 20);
	    titleView = new TextView(this.getContext());
	    titleView.setTextColor(textColor);
	    titleView.setTag(TAG_LABEL);
	    titleView.setTextSize(22);
		final String title;
		// Token substitution can produce the text "null", which is shown as an empty title just
		// like a missing one.
		if ((title = formatFieldValue(popupInfo.getTitle(), null)) == null || "null".equalsIgnoreCase(title)) {
			titleView.setText("");
		} else {
			titleView.setText(title);
		}
		titleView.setGravity(Gravity.CENTER);
		titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		this.addView(titleView, p);
		
		// description
		hasDescription = false;
		// A description of the literal text "null" is treated as no description.
		if (popupInfo.getDescription() != null && !"null".equals(popupInfo.getDescription())) {
			hasDescription = true;

			descriptionView = new WebView(this.getContext());
			descriptionView.setId(WEB_VIEW_ID);
			descriptionView.setBackgroundColor(backgroundColor);
			descriptionView.setTag(TAG_BACKGROUND);
			// Assumes the parent is a ViewGallery; each event is also handed to it as a copy so it
			// can swipe between popups while the description scrolls.
			descriptionView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public final boolean onTouch(View v, MotionEvent event) {
					// let the parent gallery see the gesture as well
					((ViewGallery) getParent()).onTouchEvent(MotionEvent.obtain(event));
					// consume non-move gestures
					if (event.getAction() != MotionEvent.ACTION_MOVE) {
						// Non-move events are passed to the WebView directly. Move events return
						// false so they are not consumed here.
						return PopupView.this.descriptionView.onTouchEvent(event);
					}
					return false;
				}
			});

			// substitute attributes
			descriptionHtml = substituteAttributes(popupInfo.getDescription(), true);
			// Tokens were replaced with HTML-encoded values, so attribute text containing < or &
			// shows as text and not as markup.
			loadDescriptionHtml();
			
			addView(descriptionView, p);
		}
		
		// attribute TextViews
		fieldsContainer = new LinearLayout(getContext());
		fieldsContainer.setOrientation(VERTICAL);
		fieldsContainer.setBackgroundColor(backgroundColor);
		fieldsContainer.setTag(TAG_BACKGROUND);
		this.addView(fieldsContainer, p);
		fieldLabelViews = new ArrayList<View>();
		fieldValueViews = new ArrayList<View>();
		editedValues = new HashMap<Integer, Object>();
		// Builds the fields in their first state; editing is still false here, so they are
		// read-only views.
		rebuildFields();
				
		// media info
		if (popupInfo.getMediaInfos() != null && popupInfo.getMediaInfos().length > 0) {

			// create container for media and add label
			mediaContainer = new LinearLayout(getContext());
			// The section is made up of a bold title, a 1 px line in the text colour, and then the
			// gallery.
			mediaContainer.setOrientation(VERTICAL);
			TextView label = new TextView(getContext());
			label.setText(PopupContainer.getString(PopupString.ags_media));
			label.setTextColor(textColor);
			label.setTag(TAG_LABEL);
			label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			label.setPadding(2, 0, 2, 0);
			mediaContainer.addView(label);
			
			// TAG_SURFACE makes this line follow the text colour, not the background, when colours
			// change.
			TextView spacer = new TextView(getContext());
			spacer.setBackgroundColor(textColor);
			spacer.setTag(TAG_SURFACE);
			spacer.setHeight(1);
			mediaContainer.addView(spacer);
			this.addView(mediaContainer);

			// create new inner gallery to allow vertical scrolling in parent
			mediaGallery = new InfiniteGallery(getContext());
			mediaGallery.setBackgroundColor(backgroundColor);
			mediaGallery.setTag(TAG_BACKGROUND);
			mediaGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Loads lazily: an item starts loading the first time it is selected, and
					// loaded stops a second load.
					if (view != null && !((MediaItemView)view).loaded) {
						((MediaItemView)view).loadMedia(position);
					}
				}
	
				@Override
				public final void onNothingSelected(AdapterView<?> parent) {
				}
			});			
			// The adapter builds every media view now, though each one loads its content only when
			// selected.
			final MediaAdapter mediaAdapter = new MediaAdapter(getContext(), popupInfo.getMediaInfos(), attrs);
			mediaGallery.setAdapter(mediaAdapter);
			mediaGallery.setOnItemClickListener(new MediaItemClickListener(this, mediaAdapter));
			
			
			// More than one item gets a container with "<" and ">" labels on either side, where
			// the gallery takes the spare width through weight 1.
			if (popupInfo.getMediaInfos().length > 1) {
				// add next/previous buttons
				LinearLayout galleryContainer = new LinearLayout(getContext());
				galleryContainer.setBackgroundColor(backgroundColor);
				galleryContainer.setTag(TAG_BACKGROUND);
				
				TextView previousButton = new TextView(getContext());
				previousButton.setText("<");
				previousButton.setTextColor(textColor);
				previousButton.setTag(TAG_LABEL);
				previousButton.setTextSize(30);
				previousButton.setTextScaleX(0.5f);
				previousButton.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
				previousButton.setGravity(Gravity.CENTER);
				
				galleryContainer.addView(previousButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 0));
				galleryContainer.addView(mediaGallery, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1));
				
				TextView nextButton = new TextView(getContext());
				nextButton.setText(">");
				nextButton.setTextColor(textColor);
				nextButton.setTag(TAG_LABEL);
				nextButton.setTextSize(30);
				nextButton.setTextScaleX(0.5f);
				nextButton.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
				nextButton.setGravity(Gravity.CENTER_VERTICAL);
				galleryContainer.setBackgroundColor(backgroundColor);
				galleryContainer.addView(nextButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 0));
				
				addView(galleryContainer, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			} else {
				// no need for buttons with one item
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
				// A single item goes straight into this view, which is why setEditing checks the
				// gallery's parent.
				addView(mediaGallery, params);
			}
			
			// postInvalidate is used so the redraw request is also valid from a non-UI thread.
			postInvalidate();
		}
		
		// add attachments
		if (PopupInfoUtil.getLayer(popupInfo) != null && PopupInfoUtil.getLayer(popupInfo).hasAttachments()) {
			// This list is handed to the adapter, so the load task and edit methods all change the
			// gallery's contents through it.
			attachments = new ArrayList<AttachmentInfo>();
			originalAttachments = new ArrayList<AttachmentInfo>();

			attachmentsContainer = new LinearLayout(getContext());
			// Hidden until loadAttachments shows it, and only when the popup is set to show
			// attachments.
			attachmentsContainer.setVisibility(View.GONE);
			attachmentsContainer.setBackgroundColor(backgroundColor);
			attachmentsContainer.setTag(TAG_BACKGROUND);
			attachmentsContainer.setPadding(0, 15, 0, 0);
			attachmentsContainer.setOrientation(LinearLayout.VERTICAL);
			attachmentsContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			attachmentCountLabel = new TextView(getContext());
			attachmentCountLabel.setTextColor(textColor);
			attachmentCountLabel.setTag(TAG_LABEL);
			attachmentCountLabel.setText(PopupContainer.getString(PopupString.ags_attachments) + " (0)");
			attachmentsContainer.addView(attachmentCountLabel);
			
			TextView topSpacer = new TextView(getContext());
			topSpacer.setBackgroundColor(textColor);
			topSpacer.setTag(TAG_SURFACE);
			topSpacer.setHeight(1);
			attachmentsContainer.addView(topSpacer, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			attachmentProgress = new ProgressBar(getContext());
			attachmentProgress.setVisibility(View.GONE);
			// The progress spinner is 50 by 50 px and shows only while the server list is being
			// fetched.
			attachmentsContainer.addView(attachmentProgress, 50, 50);
			attachmentGallery = new Gallery(getContext());
			attachmentGallery.setBackgroundColor(backgroundColor);
			attachmentGallery.setTag(TAG_BACKGROUND);
			attachmentGallery.setPadding(0, 15, 0, 0);
			attachmentGallery.setSpacing(15);
			attachmentGallery.setVisibility(View.GONE);
			
			// The list is empty at this point, so the adapter starts with no statuses.
			attachmentAdapter = new AttachmentAdapter();
			attachmentAdapter.setAttachments(attachments);
			attachmentGallery.setAdapter(attachmentAdapter);
			
			// add listener to open/download image
			attachmentGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// In edit mode the add cell only notifies the editing listener; picking a file
					// and calling addAttachment is left to that listener.
					if (editing && view instanceof AddAttachmentView) {
						if (editingListener != null) {
							editingListener.onAddAttachment();							
						}
					} else if (view instanceof AttachmentItemView) {
						selectedAttachment = ((AttachmentItemView) view).attachment;
						if (editing) {
							showAttachmentDialog();
						} else {
							// Outside edit mode a tap opens the cached copy if there is one, or
							// else starts a download; a second tap after the download opens it.
							File file = getAttachmentFile(selectedAttachment);
							if (file != null && file.exists()) {
								openSelected();
							} else {
								downloadSelected();
							}
						}
					}
				}
			});

			attachmentsContainer.addView(attachmentGallery, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			addView(attachmentsContainer);
			
			// Runs after the gallery and adapter exist, because the load result fills them.
			this.loadAttachments();
		}
	}
	
	/**
	 * Throws away and rebuilds every label/value pair from the field infos, using the current
	 * editing mode and colours. editedValues is reset to the graphic's attributes, so edits not
	 * yet saved are lost.
	 */
	private void rebuildFields() {
		// Removing every child also drops the previous decoy view, which is added again below.
		this.fieldsContainer.removeAllViews();
		PopupFieldInfo[] fieldInfos = this.popupInfo.getFieldInfos();
		int fieldId = FIELD_ID_BASE;
		fieldValueViews.clear();
		fieldLabelViews.clear();
		editedValues.clear();
		
		// add label/textview pairs for each field
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, this.getFieldHeight());
		p.setMargins(0, 3, 0, 20);
		
		// zero-size decoy to receive focus when there is no actual view to have focus
		View decoyFocusTarget = new View(getContext());
		// A zero-size focusable view gives focus somewhere to land, so no field grabs focus and
		// opens the keyboard when nothing is being edited.
		decoyFocusTarget.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		decoyFocusTarget.setFocusable(true);
		decoyFocusTarget.setFocusableInTouchMode(true);
		fieldsContainer.addView(decoyFocusTarget);

		for (PopupFieldInfo fieldInfo: fieldInfos) {
			// Hidden fields are still built when both the layer and the field allow editing, so
			// they can appear in edit mode.
			if (!fieldInfo.isVisible() && !(isEditable() && fieldInfo.isEditable())) {
				continue;
			}
			
			Field field = null;
			Map<String, Field> fieldMap = PopupInfoUtil.getFields(this.popupInfo);
			if (fieldMap != null) {
				field = fieldMap.get(fieldInfo.getFieldName());
			}
			
			// A field info with no matching Field definition gets no view at all, so it takes no
			// position in fieldValueViews.
			if (field == null) {
				continue;
			}
			
			// label TextView
			TextView label = new TextView(getContext());
			label.setText(fieldInfo.getLabel());
			label.setTextColor(this.textColor);
			label.setTag(TAG_LABEL);
			// With a description present the field list stays hidden in view mode, since the
			// description takes its place.
			label.setVisibility((hasDescription || !fieldInfo.isVisible()) ? View.GONE : View.VISIBLE);
			fieldLabelViews.add(label);
			fieldsContainer.addView(label);
			
			// value display (TextView/Spinner/Button/EditText)
			Object fieldValue = graphic.getAttributeValue(fieldInfo.getFieldName());
			View valueView = createFieldView(field, fieldInfo, fieldValue, label);
			// Ids come from the running counter, so the same field can get a different id after a
			// rebuild if other fields were skipped.
			valueView.setId(fieldId++);
			valueView.setEnabled(false);
			valueView.setFocusable(false);
			valueView.setVisibility((hasDescription || !fieldInfo.isVisible()) ? View.GONE : View.VISIBLE);
			fieldValueViews.add(valueView);
			// Stores the original attribute value under the view id; isAttributesUpdated compares
			// later edits against the graphic.
			editedValues.put(new Integer(valueView.getId()), fieldValue);
			fieldsContainer.addView(valueView, p);
		}
		
		fieldsContainer.invalidate();
		// arrange focus order using ids
		for (int i = 0; i < fieldValueViews.size(); i++) {
			// Each value view points its down focus at the next one, and the last view has no
			// successor.
			if (i != fieldValueViews.size() - 1) {
				View currentView = fieldValueViews.get(i);
				View nextView = fieldValueViews.get(i + 1);
				if (currentView != null && nextView != null) {
					currentView.setNextFocusDownId(nextView.getId());
				}
			}
		}
	}

	/**
	 * Sets objectId from the layer's object id field. It falls back to an "objectid" field name
	 * and then an "OBJECTID" attribute. A missing or non-Integer value leaves -1.
	 */
	private void readObjectId() {
		objectId = -1;
		if (popupInfo == null || graphic == null) {
			return;
		}
		String objectIdField = PopupInfoUtil.getLayer(popupInfo).getObjectIdField();
		// A layer that reports no object id field name is read with "objectid".
		if (objectIdField == null) {
			objectIdField = "objectid";
		}
		Object idValue = graphic.getAttributeValue(objectIdField);
		if (idValue == null) {
			idValue = graphic.getAttributeValue("OBJECTID");
		}
		// Only Integer attributes count; a Long or Double id leaves objectId at -1, so no
		// attachments are fetched.
		if (idValue != null && idValue instanceof Integer) {
			objectId = Integer.parseInt(idValue.toString());
		}
	}
	
	/**
	 * Fetches the feature's attachments in the background when an object id is known, showing a
	 * progress state first. The section is shown when the popup asks for attachments, even when no
	 * fetch starts.
	 */
	final void loadAttachments() {
		readObjectId();

		if (objectId >= 0) {
			if (attachmentCountLabel != null && attachmentProgress != null) {
				attachmentCountLabel.setText(PopupContainer.getString(PopupString.ags_retrieving_attachments));
				attachmentProgress.setVisibility(View.VISIBLE);
			}
			// The load task runs on AsyncTask's executor, not on this view's pool, so shutting the
			// pool down does not stop it.
			new AttachmentLoadTask().execute(new Integer[] { objectId });
		}
		
		// Shown at once, before the fetch finishes, so the progress spinner is visible.
		if (attachmentsContainer != null && popupInfo.isShowAttachments()) {
			attachmentsContainer.setVisibility(View.VISIBLE);
		}
	}
	
	public Graphic getGraphic() {
		return graphic;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A detach shuts the pool down for good, so a view attached again needs a new pool before
		// loading more media or files.
		if (executor.isShutdown()) {
			executor = Executors.newFixedThreadPool(5);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops new work from starting; jobs already queued still run, and later submissions are
		// rejected.
		executor.shutdown();
		super.onDetachedFromWindow();
	}

	/**
	 * Fetches the attachment list for one object id off the UI thread, then replaces both the live
	 * and the original lists with the result on the UI thread.
	 */
	private final class AttachmentLoadTask extends AsyncTask<Integer, Void, List<AttachmentInfo>> {

		public AttachmentLoadTask() {
		}
		
		@Override
		protected final List<AttachmentInfo> doInBackground(Integer... params) {
			// Exactly one id must be given; otherwise the null result makes onPostExecute change
			// nothing.
			if (params.length != 1) {
				return null;
			}
			int featureId = params[0];
			
			List<AttachmentInfo> attachmentsList = new ArrayList<AttachmentInfo>(0);
			AttachmentParams attachmentParams = new AttachmentParams();
			attachmentParams.setObjectId(featureId);
			attachmentParams.setUrl(PopupInfoUtil.getLayer(popupInfo).getUrl());
			
			String globalIdField = PopupInfoUtil.getLayer(popupInfo).getGlobalIdField();
			// The request needs the layer's global id field, so without one no fetch is made.
			if (globalIdField == null || "".equals(globalIdField)) {
				return null;
			}
			attachmentParams.setGlobalIdField(globalIdField);

			// The fetch runs synchronously here on the background thread; a null result gives an
			// empty list.
			AttachmentInfo[] rawData = new FetchAttachmentsTask(attachmentParams).call();
			
			if (rawData != null) {
				attachmentsList.addAll(Arrays.asList(rawData));
			}
			return attachmentsList;
		}
		
		@Override  
		protected final void onPostExecute(List<AttachmentInfo> attachmentsList) {  
			// update attachments
			if (attachmentProgress != null) {
				attachmentProgress.setVisibility(View.GONE);
			}
			// A null result keeps the current list. attachments is null only when the layer has no
			// attachment support.
			if (attachmentsList == null || attachments == null) {
				return;
			}

			// The live list and the original list receive the same items; originalAttachments is
			// what resetAttachments restores.
			attachments.clear();
			attachments.addAll(attachmentsList);
			originalAttachments.clear();
			originalAttachments.addAll(attachmentsList);
			updateAttachmentCount();
			// Statuses are recomputed from the cache so files downloaded earlier show as cached.
			if (attachments.size() > 0 && attachmentAdapter != null && attachmentGallery != null) {
				attachmentAdapter.refreshDownloadStatuses();
				attachmentAdapter.notifyDataSetChanged();
				attachmentGallery.setVisibility(View.VISIBLE);
			}
		}
		
	}	
	
	/**
	 * Creates one field's value view. Outside edit mode it is a read-only linked TextView. In edit
	 * mode the choice is a spinner for coded values, a spinner of whole numbers for numeric
	 * ranges, a button with a date dialog for date fields, and an EditText otherwise. Each
	 * editable view writes changes into editedValues under its own id.
	 */
	private View createFieldView(final Field field, final PopupFieldInfo fieldInfo, Object value, final TextView label)
	{		
		final String textValue = formatFieldValue(value, fieldInfo);
		final int[] colorScheme = this.getColorScheme();
		
		// read-only display when not editing
		if (!this.editing) {
			// Read-only text uses colour scheme entries 0, 1 and 2, and entry 1 again for the
			// pressed fill.
			TextView field_value = new TextView(getContext());
			field_value.setBackgroundDrawable(new RoundedStateDrawable(this.colorScheme[0], this.colorScheme[1], this.colorScheme[2], this.colorScheme[1]));
			field_value.setSingleLine();
			field_value.setTextColor(this.textColor);
			field_value.setTag(TAG_LABEL);
			field_value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			field_value.setText(textValue);
			field_value.setPadding(11, 13, 10, 14);
			field_value.setGravity(Gravity.CENTER_VERTICAL);
			Linkify.addLinks(field_value, Linkify.WEB_URLS);
			return field_value;
		}
		
		// The domain may come from the selected feature type, the field itself, or the derived
		// type list for the type id field.
		Domain domain = findDomain(fieldInfo, field);
		final int fieldType = field.getFieldType();
		
		// Coded Value Domain
		if (domain != null && domain instanceof CodedValueDomain)
		{
			final Map<String, String> codedValues = ((CodedValueDomain)domain).getCodedValues();
			// Labels and keys come from the same map, so their positions match as long as the map
			// iterates in a stable order.
			String[] values = codedValues.values().toArray(new String[0]);
			final Spinner spinner = createSpinner(colorScheme); 
			
			final DomainSpinnerAdapter adapter = new DomainSpinnerAdapter(values, colorScheme);
			spinner.setAdapter(adapter);
			adapter.fieldInfo = fieldInfo;
			adapter.setValueKeys(codedValues.keySet().toArray(new String[0]));
			// Walks the codes in the same order as the labels; the match position becomes the
			// spinner selection.
			int position = 0;
			for (String key: codedValues.keySet()) {
				if (value != null && key.equals(value.toString())) {
					// The leading blank entry is dropped before selecting, so position matches the
					// code's position in valueKeys.
					adapter.refreshLabels();
					spinner.setSelection(position);
					break;
				}
				position++;
			}
			
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public final void onItemSelected(AdapterView<?> parent, View view, int selectedPosition, long id) {
					// only react to selections while editing
					if (!editing) {
						return;
					}
					// The selected position indexes valueKeys directly, and the chosen code is
					// stored as a string or a parsed number depending on the field type.
					final String selectedKey = adapter.valueKeys[selectedPosition];
					storeFieldValue(spinner, fieldType, selectedKey.toString());
					
					// changed the typeId field -- 
					// grab a handle to the new type and propagate the changes to the view
					String typeIdField = PopupInfoUtil.getTypeIdField(popupInfo);
					// Changing the type id field switches selectedType. Every other coded-value
					// spinner whose field has its own domain on the new type is then refilled and
					// reset to that domain's first code.
					if (typeIdField != null && typeIdField.equals(fieldInfo.getFieldName())) {
						String newTypeId = String.valueOf(codedValues.keySet().toArray()[selectedPosition]);
						Map<String, FeatureType> types = PopupInfoUtil.getTypes(popupInfo);
						if (types != null) {
							for (FeatureType type: types.values()) {
								if (type.getId().equals(newTypeId)) {
									selectedType = type;
									// refresh domains and propagate changes to dropdowns
									for (int i = 0; i < fieldValueViews.size(); i++) {
										// Only spinners other than this one are refilled; they
										// must all use a DomainSpinnerAdapter.
										View otherView = fieldValueViews.get(i);
										if (otherView instanceof Spinner && otherView != spinner) {
											Spinner otherSpinner = (Spinner) otherView;
											DomainSpinnerAdapter otherAdapter = (DomainSpinnerAdapter) otherSpinner.getAdapter();
											Domain newDomain;
											Map<String, Domain> domains = selectedType.getDomains();
											if (domains == null) {
												newDomain = null;
											} else {
												newDomain = domains.get(otherAdapter.fieldInfo.getFieldName());
											}
											// don't touch field if no new domain or inherited domain for field
											if (newDomain == null || newDomain instanceof InheritedDomain) {
												continue;
											}
											// A domain that is neither missing nor inherited is
											// treated as a coded-value domain here.
											CodedValueDomain cvDomain = (CodedValueDomain) newDomain;
											Map<String, String> codedValueMap = cvDomain.getCodedValues();
											otherAdapter.labels = codedValueMap.values().toArray(new String[0]);
											String[] keys = codedValueMap.keySet().toArray(new String[0]);

											otherAdapter.setValueKeys(keys);
											otherAdapter.notifyDataSetChanged();
											otherSpinner.setSelection(0);
											// The first code of the new domain is stored as the
											// field's value, so the saved value matches the reset
											// selection.
											editedValues.put(new Integer(otherSpinner.getId()), otherAdapter.valueKeys[0]);
										}
									}
									// Stops after the first type with a matching id.
									return;
								}
							}
						}
					}
				}

				@Override
				public final void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
			return spinner;

		}
		// Range Domain
		else if (domain != null && domain instanceof RangeDomain && isNumericType(fieldType))
		{
			// Builds one entry per whole number from min to max inclusive. The range must be
			// numeric and its bounds whole numbers, or the values drift from the domain.
			final double min = ((RangeDomain)domain).getMinValue();
			// The count is max - min + 1: min 1 and max 5 give five entries, "1" to "5".
			String[] values = new String[(int) (((RangeDomain)domain).getMaxValue() - min + 1)];
			int index = 0;
			for (; index < ((RangeDomain)domain).getMaxValue() - min + 1; index++) {
				values[index] = Integer.toString((int) (min + index));
			}
			final Spinner spinner = createSpinner(colorScheme);
			final DomainSpinnerAdapter adapter = new DomainSpinnerAdapter(values, colorScheme);
			adapter.fieldInfo = fieldInfo;
			spinner.setAdapter(adapter);
			
			// Matches against the formatted current value, so a value shown as "3" selects the "3"
			// entry.
			for (index = 0; index < values.length; index++) {
				if (values[index].equals(textValue)) {
					adapter.refreshLabels();
					spinner.setSelection(index);
					break;
				}
			}
			
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public final void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Stores min plus the spinner position as a Double: min 10 with position 3
					// stores 13.0.
					double selectedValue = min + spinner.getSelectedItemPosition();
					editedValues.put(new Integer(spinner.getId()), new Double(selectedValue));
				}

				@Override
				public final void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
			return spinner;
		}
		// Date
		else if (fieldType == Field.esriFieldTypeDate && (value == null || value instanceof Number))
		{
			// A range domain on a date field gives millisecond bounds for the dialog; without one
			// the dialog has no bounds.
			Long min = null, max = null;
			if (domain != null && domain instanceof RangeDomain) {
				min = new Long((long) ((RangeDomain)domain).getMinValue());
				max = new Long((long) ((RangeDomain)domain).getMaxValue());
			}
			final Button button = new Button(getContext());
			final Long earliest = min;
			final Long latest = max;
			button.setGravity(Gravity.LEFT);
			button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			button.setText(textValue);
			button.setBackgroundDrawable(new RoundedStateDrawable(colorScheme[0], colorScheme[1], colorScheme[2], colorScheme[3]));
			button.setPadding(10, 0, 0, 0);
			button.setGravity(Gravity.CENTER_VERTICAL);
			button.setTextColor(this.textColor);
			button.setTag(TAG_LABEL);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public final void onClick(View v) {
					// A new dialog per tap, titled with the field name and limited by the domain
					// bounds.
					final DateTimePickerDialog dialog = new DateTimePickerDialog(getContext(), field.getName(), earliest, latest);
					dialog.setOkListener(new View.OnClickListener() {
						
						@Override
						public final void onClick(View v) {
							long selectedTime = dialog.getSelectedTimeMillis();
							editedValues.put(new Integer(button.getId()), new Long(selectedTime));
							button.setText(formatFieldValue(new Long(selectedTime), fieldInfo));
							dialog.dismiss();
						}
					});
					
					dialog.setCancelListener(new View.OnClickListener() {
						
						@Override
						public final void onClick(View v) {
							dialog.dismiss();
						}
					});
					
					// show() comes first because it builds the pickers, and setTimeMillis needs
					// them.
					dialog.show();
					Object priorValue = editedValues.get(new Integer(button.getId()));
					if (priorValue != null) {
						dialog.setTimeMillis((Long) priorValue);
					}
				}
			});
			return button;
		}
		else
		{
			// Fallback editor for every other field, including strings and numbers without a
			// domain.
			final EditText text = new EditText(getContext());
			text.setBackgroundDrawable(new RoundedStateDrawable(colorScheme[0], colorScheme[1], colorScheme[2], colorScheme[3]));
			text.setSingleLine();
			text.setTextColor(this.textColor);
			text.setTag(TAG_LABEL);
			text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			text.setText(textValue);
			text.setPadding(11, 13, 10, 14);
			Linkify.addLinks(text, Linkify.WEB_URLS);

			// When the layer is not editable the EditText keeps its default input type and gets no
			// watchers, so typing is never stored.
			if (!this.isEditable()) {
				return text;
			}
						
			// Whole-number fields get a signed numeric keyboard, and decimal fields add the
			// decimal flag.
			if (isNumericType(fieldType)) {
				text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				text.setHintTextColor(hintColor);
			} else if (isDecimalType(fieldType)) {
				text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				text.setHintTextColor(hintColor);
			}
				
			// Whole-number fields also get an IntegerFieldRangeWatcher and a focus listener that
			// removes a lone minus sign.
			if (fieldType == Field.esriFieldTypeInteger || fieldType == Field.esriFieldTypeSmallInteger) {
				// integer field
				text.addTextChangedListener(new IntegerFieldRangeWatcher(this, fieldType, text));
				
				text.setOnFocusChangeListener(new View.OnFocusChangeListener() {					
					@Override
					public final void onFocusChange(View v, boolean hasFocus) {
						// drop a lone minus sign when leaving the field
						if (!hasFocus && text.getText().length() == 1 && text.getText().charAt(0) == '-') {
							// A lone "-" cannot be parsed, so it is cleared on leaving the field
							// and stored as empty, which storeFieldValue turns into null.
							text.setText("");
							storeFieldValue(text, fieldType, text.getText().toString());
						}
					}
				});
			} else if (isDecimalType(fieldType)) {
				// decimal field
				text.addTextChangedListener(new FieldEditWatcher(this, text, fieldType));
			} else {
				// restrict message length
				final int length = field.getLength();
				// A field length of zero or less adds no length limit.
				if (length > 0) {
					text.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(length) });
				}
				// Leaving the field resets the label to the tooltip, or to the label when there is
				// no tooltip. Gaining focus adds a watcher that stores each change and, for string
				// fields, shows a character count.
				text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public final void onFocusChange(View view, boolean hasFocus) {
						if (!hasFocus) {
							String description = (fieldInfo.getTooltip() != null && fieldInfo.getTooltip().length() > 0) 
																			? fieldInfo.getTooltip() : fieldInfo.getLabel();
							label.setText(description);
						} else {
							// Stores text on every change; storeFieldValue ignores the call unless
							// the view is in edit mode.
							text.addTextChangedListener(new EmptyTextWatcher() {
								
								@Override
								public final void afterTextChanged(Editable editable) {
									if (fieldType == Field.esriFieldTypeString) {
										String description = (fieldInfo.getTooltip() != null && fieldInfo.getTooltip().length() > 0) 
																						? fieldInfo.getTooltip() : fieldInfo.getLabel();
										// Shows the count against the field length: 12 characters
										// in a 50-character field read "(12/50)".
										label.setText(description + " (" + editable.length() + "/" + length + ")");
									}
									storeFieldValue(text, fieldType, editable.toString());
								}
							});
						}
					}
				});
			}
			
			return text;
		}
	}
	
	/**
	 * Return default height for field views
	 */
	private int getFieldHeight() {
		// Computed once from display density: 42 dp is 63 px at density 1.5 and 84 px at density
		// 2.
		if (this.fieldHeight == 0) {
			this.fieldHeight = Math.round(getContext().getResources().getDisplayMetrics().density * 42);
		}
		return this.fieldHeight;
	}
	
	/**
	 * No-op TextWatcher so anonymous listeners override only the callback they need.
	 */
	class EmptyTextWatcher implements TextWatcher {

		public EmptyTextWatcher() {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
	}
	
	/**
	 * Change underlying value based on what is being edited. Keeps track of values that change when in edit mode.
	 * @param view the view whose id keys the value
	 * @param fieldType the field type code
	 * @param value the text entered
	 */
	final void storeFieldValue(View view, int fieldType, String value) {
		if (!editing) {
			return;
		}
		try {
			// Parses by field type: "12" becomes Integer 12 and "" becomes null. A failed parse
			// such as "1.5" in a whole-number field leaves the previous value in place.
			switch (fieldType) {
				case Field.esriFieldTypeInteger:
				case Field.esriFieldTypeSmallInteger: editedValues.put(new Integer(view.getId()), (value.length() == 0) ? null : Integer.valueOf(value)); break;
				case Field.esriFieldTypeDouble:
				case Field.esriFieldTypeSingle: editedValues.put(new Integer(view.getId()), (value.length() == 0) ? null : Double.valueOf(value)); break;
				default: editedValues.put(new Integer(view.getId()), value);
			}
		} catch (NumberFormatException e) {
			// avoid saving this value
		}
	}
	
	/**
	 * True only for the two whole-number field types.
	 */
	private static boolean isNumericType(int fieldType) {
		switch (fieldType) {
			case Field.esriFieldTypeInteger:
			case Field.esriFieldTypeSmallInteger: return true;
			default: return false;
		}
	}
	
	/**
	 * True only for the two floating-point field types.
	 */
	private static boolean isDecimalType(int fieldType) {
		switch (fieldType) {
			case Field.esriFieldTypeDouble:
			case Field.esriFieldTypeSingle: return true;
			default: return false;
		}
	}
	/**
	 * The 40 px right padding keeps text clear of the triangle that DropdownShape draws 30 px in
	 * from the right edge.
	 */
	private Spinner createSpinner(final int[] colorScheme) {
		final Spinner spinner = new Spinner(getContext());
		spinner.setPadding(1, 1, 40, 1);
		spinner.setBackgroundDrawable(new RoundedStateDrawable(colorScheme[0], colorScheme[1], colorScheme[2], colorScheme[3]));
		return spinner;
	}

	/**
	 * Leaves edit mode and discards attachment edits: the pending add and delete records are
	 * cleared and the gallery gets back the list last loaded from the server.
	 */
	final void resetAttachments() {
		setEditing(false);
		// clear updates
		deletedAttachmentIds.clear();
		addedAttachments.clear();
		
		// restore attachments, updating count
		if (this.attachmentAdapter != null) {
			// setEditing(false) has already removed the placeholder, so the list is refilled
			// without it.
			attachments.clear();
			attachments.addAll(originalAttachments);
			this.attachmentAdapter.refreshDownloadStatuses();
			this.attachmentAdapter.notifyDataSetChanged();
			updateAttachmentCount();
			attachmentGallery.setSelection(0, true);
		}
	}

	/**
	 * Refreshes view for edit mode based on boolean value.
	 * 
	 * @param editing indicates whether the entire window is available for editing 
	 */
	final void setEditing(boolean editing) {
		// Switches the view between reading and editing. It toggles the description and media
		// sections, rebuilds every field view in the new mode, and then shows, enables and styles
		// only the fields allowed in that mode. Attachments gain or lose the add cell. Does
		// nothing when no field views were built.
		if (fieldValueViews == null || fieldValueViews.size() == 0) {
			return;
		}
		// With a description, edit mode swaps it for the field list, and view mode swaps it back.
		if (this.hasDescription) {
			descriptionView.setVisibility(editing ? View.GONE : View.VISIBLE);
			for (View label: fieldLabelViews) {
				label.setVisibility(editing ? View.VISIBLE : View.GONE);
			}
			for (View field: fieldValueViews) {
				field.setVisibility(editing ? View.VISIBLE : View.GONE);
			}
		}
		if (this.mediaContainer != null) {
			mediaContainer.setVisibility(editing ? View.GONE : View.VISIBLE);
			// A single media item sits directly in this view; with several items the gallery's
			// container is toggled instead.
			if (mediaGallery != null && mediaGallery.getParent() == this) {
				mediaGallery.setVisibility(editing ? View.GONE : View.VISIBLE);
			} else {
				((View)mediaGallery.getParent()).setVisibility(editing ? View.GONE : View.VISIBLE);
			}
		}
		// Set before rebuildFields, because createFieldView reads this flag to choose editable
		// widgets or read-only text.
		this.editing = editing;	
		PopupFieldInfo[] fieldInfos = this.popupInfo.getFieldInfos();
		
		int fieldViewPosition = -1;
		if (editing) {
			
			// refresh fields
			int[] colorScheme = this.getColorScheme();
			// Rebuilt so value views become editable widgets; editedValues goes back to the
			// graphic's attributes here.
			rebuildFields();
			
			// show fields, labels that are visible or editable
			for (int i = 0; i < fieldInfos.length; i++) {
				// Counts visible-or-editable infos to find each view's position. This assumes
				// fieldValueViews holds exactly one view per counted info, in the same order
				// rebuildFields used.
				if (fieldInfos[i].isVisible() || fieldInfos[i].isEditable()) {
					fieldViewPosition ++;
					final TextView label = (TextView) fieldLabelViews.get(fieldViewPosition);
					final View value = fieldValueViews.get(fieldViewPosition);
					if (fieldInfos[i].isEditable()) {
						Field field = null;
						Map<String, Field> fieldMap = PopupInfoUtil.getFields(this.popupInfo);
						if (fieldMap != null) {
							field = fieldMap.get(fieldInfos[i].getFieldName());
						}
						
						// Decimal editors start from the stored value, written in plain notation
						// so the field shows no exponent.
						if (value instanceof EditText && field != null && isDecimalType(field.getFieldType())) {
							Object editedValue = editedValues.get(new Integer(value.getId()));
							if (editedValue != null) {
								// avoid scientific notation in the edit field
								String formattedEditedValue = editedValue.toString();
								if (formattedEditedValue.length() > 0 && formattedEditedValue.indexOf('E') > 0) {
									// For 1.23456789E5 there are 8 digits after the point and an
									// exponent of 5, so the pattern is ".000" and the text becomes
									// 123456.789.
									int places = formattedEditedValue.indexOf('E') - formattedEditedValue.indexOf('.') - 1;
									int exponent = Integer.parseInt(formattedEditedValue.substring(
													formattedEditedValue.indexOf('E') + 1, formattedEditedValue.length()));
									String formatString = "";
									if (places > exponent) {
										formatString += ".";
										for (int d = 0; d < places - exponent; d++) {
											formatString += "0";
										}
									}
									editedValue = new DecimalFormat(formatString).format(editedValue);
								}
								((EditText)value).setText(editedValue.toString());
							} 
							((EditText)value).setHint("0.0");
						} else if (value instanceof EditText && field != null && isNumericType(field.getFieldType())) {
							((EditText)value).setHint("0");
						} else if (value instanceof Spinner) {
							// change background to dropdown if Spinner
							((DomainSpinnerAdapter)((Spinner)value).getAdapter()).refreshLabels();
							// Spinners get the dropdown look, with a triangle, only while editing.
							value.setBackgroundDrawable(new DropdownStateDrawable(colorScheme[0], colorScheme[1], colorScheme[2], colorScheme[3]));
						} 
						if (fieldInfos[i].getTooltip() != null && fieldInfos[i].getTooltip().length() > 0) {
							label.setText(fieldInfos[i].getTooltip());
						}
						
						label.setVisibility(View.VISIBLE);
						value.setVisibility(View.VISIBLE);
						value.setEnabled(true);
						value.setFocusable(true);
						if (value instanceof EditText) {
							value.setFocusableInTouchMode(true);
						}
						// On touch down, focus moves to the touched field and is cleared from the
						// last one. The keyboard is hidden for non-text fields. Returning false
						// lets the widget handle the touch as usual.
						value.setOnTouchListener(new View.OnTouchListener() {
							
							@Override
							public final boolean onTouch(View v, MotionEvent event) {
								if (v == null || event == null) {
									return false;
								}
								int action = event.getAction();
								if (action == MotionEvent.ACTION_DOWN) {
									if (focusedView != null && !v.equals(focusedView)) {
										focusedView.clearFocus();
										focusedView = null;
									}
									// focusedView remembers this field so the next touch elsewhere
									// can clear its focus.
									v.requestFocus();
									focusedView = v;
									if (!(v instanceof EditText)) {
										hideKeyboard(v);
									}
								}
								// return false to let other listeners handle event (e.g. TextWatcher)
								return false;
							}
						});
					} else {
						label.setVisibility(View.GONE);
						value.setVisibility(View.GONE);
					}
				}
			}
			
			// The first value view gets focus only when at least one field was counted.
			if (fieldViewPosition >= 0 && fieldValueViews.size() > 0) {
				fieldValueViews.get(0).requestFocus();
			}

			// show editable attachments
			deletedAttachmentIds.clear();
			// Entering edit mode starts with no pending attachment adds or deletes.
			addedAttachments.clear();				
			
			// The add cell is inserted and the gallery shown even when there are no attachments
			// yet, so files can be added.
			if (PopupInfoUtil.getLayer(popupInfo).hasAttachments() && attachmentsContainer != null && attachmentAdapter != null && attachmentGallery != null) {
				attachmentAdapter.addAddButton();
				attachmentAdapter.notifyDataSetChanged();
				attachmentGallery.setVisibility(View.VISIBLE);
				attachmentsContainer.setVisibility(View.VISIBLE);
			}
		} else {
			
			// refresh fields
			int[] colorScheme = this.getColorScheme();
			// Rebuilt as read-only text, which drops the editable widgets along with their
			// listeners.
			rebuildFields();
			
			// show view-only fields
			for (int i = 0; i < fieldInfos.length; i++) {
				// This counts infos with the same rule rebuildFields used to skip hidden fields,
				// and the positions depend on that.
				if (fieldInfos[i].isVisible() || (isEditable() && fieldInfos[i].isEditable())) {
					fieldViewPosition++;
					final TextView label = (TextView) fieldLabelViews.get(fieldViewPosition);
					final View value = fieldValueViews.get(fieldViewPosition);
					if (fieldInfos[i].isVisible()) {
						// label
						label.setVisibility(hasDescription ? View.GONE : View.VISIBLE);
						label.setText(fieldInfos[i].getLabel());
						
						// value
						value.setVisibility(hasDescription ? View.GONE : View.VISIBLE);
						
						Field field = null;
						Map<String, Field> fieldMap = PopupInfoUtil.getFields(this.popupInfo);
						if (fieldMap != null) {
							field = fieldMap.get(fieldInfos[i].getFieldName());
						}
						// Where a decimal EditText is present, its text is parsed into a Double
						// and shown with the field's formatting; text that does not parse leaves
						// the stored value unchanged.
						if (value instanceof EditText && field != null && isDecimalType(field.getFieldType())) {
							Editable text = ((EditText)value).getText();
							if (text.length() > 0) {
								try {
									Double editedValue = new Double(text.toString());
									editedValues.put(new Integer(value.getId()), editedValue);
									((EditText)value).setText(formatFieldValue(editedValue, fieldInfos[i]));
								} catch (NumberFormatException e) {
									// avoid saving this value
								}
							}
							((EditText)value).setHint("");
						} else if (value instanceof EditText && field != null && isNumericType(field.getFieldType())) {
							((EditText)value).setHint("");
						} else if (value instanceof Spinner) {
							value.setBackgroundDrawable(new RoundedStateDrawable(colorScheme[0], colorScheme[1], colorScheme[2], colorScheme[3]));
						}

					} else {
						// hide
						label.setVisibility(View.GONE);
						value.setVisibility(View.GONE);
					}
					// Every counted view is disabled and unfocused and loses its touch listener,
					// and the keyboard is closed.
					value.setEnabled(false);
					value.setFocusable(false);
					value.clearFocus();
					if (value instanceof EditText) {
						value.setFocusableInTouchMode(false);
					}
					value.setOnTouchListener(null);
					hideKeyboard(value);
				}
			}
			
			// Leaving edit mode removes the add cell and hides an empty gallery.
			if (PopupInfoUtil.getLayer(popupInfo).hasAttachments()) {
				
				if (attachmentAdapter != null && attachmentGallery != null) {

					// The placeholder must go before counting, since getAttachmentCount no longer
					// subtracts it once editing is false.
					attachmentAdapter.removeAddButton();
					attachmentAdapter.notifyDataSetChanged();
					if (attachmentAdapter.attachments.size() == 0) {
						attachmentGallery.setVisibility(View.GONE);
					}	
				}
				
				// update attachments
				if (!this.popupInfo.isShowAttachments() && attachmentsContainer != null) {
					attachmentsContainer.setVisibility(View.GONE);
				}
				
				updateAttachmentCount();
				requestLayout();
			}
		}
		
		this.invalidate();
	}
	
	/**
	 * Closes the soft keyboard for the window that holds view; does nothing if the input method
	 * service is unavailable.
	 */
	final void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	/**
	 * Editable only when the layer reports an "Editing" capability and the popup does not come
	 * from a web map feature collection; a missing layer or capability string means not editable.
	 */
	public boolean isEditable() {
		if (popupInfo == null || PopupInfoUtil.getLayer(popupInfo) == null || PopupInfoUtil.getLayer(popupInfo).getCapabilities() == null) {
			return false;
		}
		return PopupInfoUtil.getLayer(popupInfo).getCapabilities().contains("Editing") && !PopupInfoUtil.isWebMapFeatureCollection(popupInfo);
	}


	
	/**
	 * Shows the description in the text colour by wrapping it in a font tag; a missing or empty
	 * description is skipped.
	 */
	private void loadDescriptionHtml() {
		if (descriptionView == null || descriptionHtml == null || "".equals(descriptionHtml)) {
			return;
		}
		
		// The mask drops the alpha byte and %06X writes the rest as six hex digits: 0xFF336699
		// becomes "#336699".
		String fontColor = String.format("#%06X", Integer.valueOf(0xFFFFFF & this.textColor));
		String htmlText = "<font color='" + fontColor + "'>" + descriptionHtml + "</font>";
		// A null base URL and UTF-8 encoding are passed, so the HTML is loaded from the string
		// itself.
		descriptionView.loadDataWithBaseURL(null, htmlText, "text/html", "utf-8", null);
	}


	/**
	 * Stores the new background colour and pushes it down the whole view tree by tag.
	 */
	final void applyBackgroundColor(int newBackgroundColor) {
		this.backgroundColor = newBackgroundColor;
		this.setBackgroundColor(newBackgroundColor);
		
		for (int i = 0; i < this.getChildCount(); i++) {
			final View view = this.getChildAt(i);
			this.applyBackgroundTo(view);
		}
		this.invalidate();
	}

	/**
	 * Recolours one view by its tag and then its children. The description WebView gets the
	 * background colour directly and is not walked into.
	 */
	final void applyBackgroundTo(View view) {
		this.applyColorByTag(view);
		// A WebView is also a ViewGroup, so it is matched first to keep the walk out of its
		// internal children.
		if (view.getId() == WEB_VIEW_ID && (view instanceof WebView) && this.descriptionView != null) {
			descriptionView.setBackgroundColor(backgroundColor);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				this.applyBackgroundTo(child);
			}
		}
	}

	/**
	 * Stores the new text colour, derives the hint colour from it, and recolours the tree.
	 */
	final void applyTextColor(int newTextColor) {
		this.textColor = newTextColor;
		this.hintColor = darkenColor(newTextColor);

		for (int i = 0; i < this.getChildCount(); i++) {
			final View view = this.getChildAt(i);
			this.applyTextColorTo(view);
		}
		this.invalidate();
	}

	/**
	 * Halves HSV brightness and keeps hue and saturation: a brightness of 0.9 becomes 0.45.
	 */
	private static int darkenColor(int newTextColor) {
		float[] hsvArr = new float[]{0, 0, 0};
		Color.colorToHSV(newTextColor, hsvArr);
		hsvArr[2] *= 0.5f;
		return Color.HSVToColor(hsvArr);
	}
	/**
	 * Like applyBackgroundTo, but the description is reloaded so its font tag takes the new text
	 * colour.
	 */
	final void applyTextColorTo(View view) {
		this.applyColorByTag(view);
		if (view.getId() == WEB_VIEW_ID && (view instanceof WebView) && this.descriptionView != null) {
			this.loadDescriptionHtml();
		}
		else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				this.applyTextColorTo(child);
			}
		}
	}

	/**
	 * Stores the four field colours and rebuilds the fields with them, since each field's
	 * background drawable is built with the colours current at creation.
	 */
	final void setColorScheme(int strokeColor, int fillColor, int activeStrokeColor, int activeFillColor) {
		this.colorScheme = new int[] { strokeColor, fillColor, activeStrokeColor, activeFillColor };
		this.rebuildFields();
		this.invalidate();
	}

	private int[] getColorScheme() {
		return this.colorScheme;
	}

	/**
	 * Views without a tag are left alone. Tags must be Integer constants, because the tag text is
	 * parsed as a number.
	 */
	private void applyColorByTag(View view) {
		if (view == null || view.getTag() == null) {
			return;
		}
		
		// Parsed from text, so any tag whose string form is not a whole number throws
		// NumberFormatException.
		int tag = Integer.parseInt(view.getTag().toString());
		switch (tag) {
			case TAG_BACKGROUND:
				view.setBackgroundColor(this.backgroundColor);
				break;
			case TAG_SURFACE:
				view.setBackgroundColor(this.textColor);
				break;
			case TAG_LABEL:
				if (view instanceof TextView) {
					((TextView)view).setTextColor(this.textColor);
					((TextView)view).setHintTextColor(this.hintColor);
				}
				break;
			case TAG_INVERSE_LABEL:
				if (view instanceof TextView) {
					((TextView)view).setTextColor(this.backgroundColor);
				}
				break;
			default:
				break;
		}
	}


	/**
	 * Only acts when gallery is set: it refreshes the adapter and reselects pos, so an item that
	 * just loaded is laid out again.
	 */
	final void selectGalleryItem(final int pos) {
		if (this.gallery != null) {
			((BaseAdapter)this.gallery.getAdapter()).notifyDataSetChanged();
			this.gallery.setSelection(pos);
		}
	}

	/**
	 * Null becomes "". Without field info the text only has {field} tokens replaced; with field
	 * info the value is formatted for that field.
	 */
	final String formatFieldValue(Object value, PopupFieldInfo fieldInfo) {
		if (value == null) return "";
		// without field info, only attribute tokens are substituted
		if (fieldInfo == null) {
			return substituteAttributes(String.valueOf(value));
		}
		return formatValueForField(value, fieldInfo);
	}
	
	/**
	 * Formats one attribute value for display. Coded values become their labels, type ids become
	 * template or type names, and other values go through the field's format or, for dates, the
	 * shared date format. Otherwise the value's string form is returned.
	 */
	private String formatValueForField(Object value, PopupFieldInfo fieldInfo) {
		if (value == null) return "";
		
		String textValue = value.toString();
		Field field = null;
		Map<String, Field> fieldMap = PopupInfoUtil.getFields(this.popupInfo);
		if (fieldMap != null) {
			field = fieldMap.get(fieldInfo.getFieldName());
		}

		Domain domain = findDomain(fieldInfo, field);

		if (domain != null && domain instanceof CodedValueDomain) {
			CodedValueDomain cvDomain = (CodedValueDomain)domain;
			// A code not in the domain gives null, since Map.get finds no entry.
			Map<String, String> codedValues = cvDomain.getCodedValues();
			// if domain exists, all enumerated fields should map to labels
			return codedValues.get(String.valueOf(value));
		} 
		
		// value is type id
		if (fieldInfo.getFieldName().equals(PopupInfoUtil.getLayer(popupInfo).getTypeIdField())) {
			
			// iterate through subtypes and templates to find matching label based on typeId and typeName
			Map<String, FeatureType> types = PopupInfoUtil.getTypes(this.popupInfo);
			// A template matches when its prototype holds this value for the field, or when its
			// type's id equals the value and the prototype has no entry; the first matching
			// template's name is used.
			if (types != null && types.values() != null) {
				for (FeatureType type: types.values()) {
					FeatureTemplate[] featureTemplates = type.getTemplates();
					
					// type has templates
					if (featureTemplates != null) {
						for (FeatureTemplate featureTemplate: type.getTemplates()) {
							if (featureTemplate.getPrototype() != null) {
								// Prototype values are compared with equals, so the value must
								// have the same Java type as the prototype's value to match.
								Object templateValue = featureTemplate.getPrototype().get(fieldInfo.getFieldName());
								if (templateValue == null) {
									// if no value is specified for this field in the prototype, it should default to typeId
									templateValue = type.getId();
								} 
								// The break ends only the template loop, so later types may still
								// replace this name.
								if (templateValue.equals(value)) {
									textValue = featureTemplate.getName();
									break;
								}
							}
						}
					} else {
						// check naked type
						if (type.getId().equals(String.valueOf(value))) {
							return type.getName();
						}
					}
				}
			}
		} else {
			
			// A format that fails to parse leaves the raw string and lets the date handling below
			// try.
			boolean formatted = false;
			try {
				if (fieldInfo.getFormat() != null) {
					textValue = fieldInfo.getFormat().formattedValue(value);
					formatted = true;
				}				
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// attempt to parse datetime
			if (!formatted && field != null && field.getFieldType() == Field.esriFieldTypeDate) {
				// Numeric dates are read as a Long count of milliseconds and shown with the shared
				// date format.
				if (value instanceof Number) {
					textValue = formatValue(new Date(((Long)value).longValue()));
				} else {
					try {
						// Other date values are formatted with DateFormat, and values it cannot
						// format fall back to toString.
						textValue = formatValue(DateFormat.getDateInstance().format(value));
					} catch (IllegalArgumentException e) {
						textValue = value.toString();
					}
				}
			}
		}
		return textValue;
	}

	/**
	 * Resolves the domain for one field: first the selected feature type's own domain, then the
	 * field's base domain. For the type id field with no other domain, a coded-value domain is
	 * built from every type's id and name. Returns null when none applies.
	 */
	private Domain findDomain(final PopupFieldInfo field, Field concreteField) {
		Domain domain = null;
		String typeIdField = PopupInfoUtil.getTypeIdField(this.popupInfo);

		// An inherited domain on the type means "use the field's own", so it is cleared and the
		// base lookup below runs.
		if (this.selectedType != null) {
			Map<String, Domain> domains = selectedType.getDomains();
			domain = (domains == null) ? null : domains.get(field.getFieldName());
			// inherited domains are resolved from the concrete field instead
			if (domain instanceof InheritedDomain) {
				domain = null;
			}
		}

		// fall back to the domain of the base field definition
		if (domain == null && concreteField != null) {
			// The base domain applies when the type has none or the type is unknown.
			domain = concreteField.getDomain();
		}
		
		// derive a coded-value domain from the subtypes for the type id field
		if((domain == null) && (typeIdField != null) && (typeIdField.equals(field.getFieldName())))
		{
			// LinkedHashMap keeps the types in the order the type map yields them, which becomes
			// the spinner order.
			Map<String, String> valueMap = new LinkedHashMap<String, String>();
			Map<String, FeatureType> typeMap = PopupInfoUtil.getTypes(this.popupInfo);

			// extract map of subtype id-name pairs
			if (typeMap != null) {
				for (FeatureType type: typeMap.values()) {
					// type id is the key, name is the value
					valueMap.put(type.getId(), type.getName());
				}
			}

			// only attach a derived coded-value domain if there is at least one subtype
			if (valueMap.size() > 0) {
				domain = new CodedValueDomain(field.getFieldName(), valueMap);
			}
		}
		return domain;
	}

	/**
	 * Token replacement without HTML encoding, for titles and captions.
	 */
	private String substituteAttributes(String aString) {
		return substituteAttributes(aString, false);
	}

	/**
	 * Replaces each {name} token with the graphic's attribute of that name, formatted by the
	 * matching field info. Missing attributes become "". Returns the input unchanged when there
	 * are no attributes or no tokens.
	 */
	private String substituteAttributes(String aString, boolean htmlEncode) {
		String scratch = aString;
		if (aString != null) {
			// highlight tokens representing attributes
			Pattern p = Pattern.compile("\\{[^\\}]*\\}");
			// The matcher walks the original text, while replacements go into scratch, so later
			// replacements never rescan text already inserted.
			Matcher m = p.matcher(scratch);
			// With no attributes nothing is replaced and the tokens stay in place.
			if (this.graphic != null && !this.graphic.getAttributes().isEmpty()) {
				boolean attributesExist = false;
				// substituting the following tokens, if possible, with attribute values
				while (m.find()) {
					attributesExist = true;
					
					// Takes the text between the braces: "{NAME}" gives the token NAME.
					String token = m.group().substring(1, m.group().indexOf("}"));
					Object value = this.graphic.getAttributeValue(token);
					if (value != null) {						
						// find PopupFieldInfo in popupInfo.fieldInfos
						for (PopupFieldInfo fieldInfo: this.popupInfo.getFieldInfos()) {
							// Field infos are matched ignoring case, but the attribute lookup
							// above uses the token exactly as written.
							if (fieldInfo.getFieldName().equalsIgnoreCase(token)) {
								value = formatValueForField(value, fieldInfo);
								break;
							}
						}
					}
					// Pattern.quote makes the token literal, and every occurrence of "{token}" is
					// replaced in one pass, so a repeated token is handled on its first match.
					String raw = String.format("\\{%1$s\\}", Pattern.quote(token));
					Pattern p2 = Pattern.compile(raw);
					Matcher m2 = p2.matcher(scratch);
					// special characters such as $ are not interpreted literally in replacement string
					String replacement = value == null ? "" : value.toString();
					if (htmlEncode) {
						replacement = TextUtils.htmlEncode(replacement);
					}
					// quoteReplacement keeps $ and \ in values literal. With encoding, a value
					// "A&B" goes in as "A&amp;B".
					scratch = m2.replaceAll(Matcher.quoteReplacement(replacement));
					
				}
				// No token was found, so the original string object is returned.
				if (!attributesExist) {
					return aString;
				}
			}
		}
		return scratch;
	}


	/**
	 * Numbers use the default-locale number format, dates the shared date format, and anything
	 * else its toString. 1234.5 prints as "1,234.5" in a US locale.
	 */
	private static String formatValue(Object value) {
		if (value instanceof Double) {
			return numberFormat.format(((Double) value).doubleValue());
		}
		if (value instanceof Long) {
			return numberFormat.format(((Long) value).longValue());
		}
		if (value instanceof Integer) {
			return numberFormat.format(((Integer) value).longValue());
		}
		if (value instanceof Float) {
			return numberFormat.format(((Float) value).doubleValue());
		} 
		if (value instanceof Date) {
			return PopupView.dateFormat.format(value);
		}
		return value.toString();
	}


	/**
	 * Puts each editable field's current value into the map returned by graphic.getAttributes()
	 * and returns that map. Positions are counted as in setEditing, so fieldValueViews must match
	 * the field infos in that order.
	 */
	final Map<String, Object> collectEditedAttributes() {
		Map<String, Object> attributes = graphic.getAttributes();
		PopupFieldInfo[] fieldInfos = this.popupInfo.getFieldInfos();
		int fieldNameIndex = -1;
		for (int index = 0; index < fieldInfos.length; index++) {
			if (fieldInfos[index].isEditable() || fieldInfos[index].isVisible()) {
				fieldNameIndex++;
				if (fieldInfos[index].isEditable()) {
					String name = fieldInfos[index].getFieldName();
					// A field whose value never changed still has its original attribute stored,
					// so it is written back unchanged.
					Object editedValue = editedValues.get(new Integer(fieldValueViews.get(fieldNameIndex).getId()));
					attributes.put(name, editedValue);
				}
			}
		}
		return attributes;
	}

	
	/**
	 * Returns whether a field has changed value while editing, or whether attachments
	 * have been added or marked for deletion.
	 *
	 * @return boolean indicating whether updates have been made.
	 */
	public boolean isAttributesUpdated() {
		// False outside edit mode. In edit mode it is true if any editable field holds a non-null
		// value that differs from the graphic's attribute, or if attachments were added or marked
		// for deletion.
		if (!editing) {
			return false;
		}

		// look for updated fields
		Map<String, Object> attributes = this.graphic.getAttributes();
		PopupFieldInfo[] fieldInfos = this.popupInfo.getFieldInfos();
		int fieldNameIndex = -1;
		for (int index = 0; index < fieldInfos.length; index++) {
			if (fieldInfos[index].isEditable() || fieldInfos[index].isVisible()) {
				fieldNameIndex++;
				if (fieldInfos[index].isEditable()) {
					Object editedValue = editedValues.get(new Integer(this.fieldValueViews.get(fieldNameIndex).getId()));
					Object originalValue = attributes.get(fieldInfos[index].getFieldName());
					// A null edit, such as a cleared number field, is never counted as a change.
					if (editedValue != null && !editedValue.equals(originalValue)) {
						return true;
					}
				}

			}
		}
		
		// Pending attachment changes count as updates even when no field changed.
		return !addedAttachments.isEmpty() || !deletedAttachmentIds.isEmpty();
	}
	
	/**
	 * Reloads attachments and rebuilds the title with fresh attribute values, on the UI thread.
	 * The context must be an Activity.
	 */
	final void refreshTitle() {
		
		((Activity) getContext()).runOnUiThread(new Runnable() {
			public final void run() {
				// The attachment reload runs first, so it happens even when the title cannot be
				// set.
				if (PopupInfoUtil.getLayer(popupInfo) != null && PopupInfoUtil.getLayer(popupInfo).hasAttachments()) {
					loadAttachments();
				}
				if (titleView == null || popupInfo == null) {
					return;
				}
				titleView.setText(formatFieldValue(popupInfo.getTitle(), null));
			}
		});
	}
	
	/**
	 * Updates the "(n)" count label on the UI thread, leaving out the edit-mode placeholder; the
	 * context must be an Activity.
	 */
	final void updateAttachmentCount() {
		if (attachmentCountLabel == null || attachmentAdapter == null) {
			return;
		}
		((Activity) getContext()).runOnUiThread(new Runnable() {
			public final void run() {
				attachmentCountLabel.setText(PopupView.localize(PopupString.ags_attachments) + " (" + attachmentAdapter.getAttachmentCount() + ")");
			}
		});
	}

	/**
	 * Marks the attachment as downloading, redraws so its spinner shows, and queues an
	 * AttachmentDownloader on the pool.
	 */
	private void downloadAttachment(AttachmentInfo attachment) {
		final AttachmentInfo fAttachment = attachment;
		downloadStatuses.put(new Integer(fAttachment.getId()), AttachmentDownloadStatus.DOWNLOADING);
		attachmentAdapter.notifyDataSetChanged();

		// If the pool has been shut down, the rejection is ignored and the status stays
		// DOWNLOADING.
		try {
			executor.submit(new AttachmentDownloader(this, fAttachment));
		} catch (RejectedExecutionException e) {
		}
	}

	/**
	 * Copies the stream into attachmentFile and closes both streams. An existing file is kept as
	 * it is and the input is left open. A write failure becomes an AttachmentException with a
	 * localized message.
	 */
	final void writeStream(InputStream inputStream, File attachmentFile) throws AttachmentException {
		// An existing file counts as already downloaded, so nothing is written or closed.
		if (attachmentFile.exists()) {
			return;
		}

		FileOutputStream outputStream = null;
		
		try {
			// write to disk
			outputStream = new FileOutputStream(attachmentFile);
			int read = 0;
			byte[] bytes = new byte[1024];
			
			// Copies 1 KB at a time until read returns -1.
			while ((read = inputStream.read(bytes)) != -1) {
				outputStream.write(bytes, 0, read);
			}
		} catch (IOException e) {
			throw new AttachmentException(localize(PopupString.ags_could_not_write_file_to_sd_card));
		} finally {
			// cleanup
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				inputStream.close();
			} catch (IOException e) {
			}
		}

		// Only when downloads are temporary is the file's modified time set to now after writing.
		if (!keepDownloads) {
			// touch file
			if (attachmentFile.exists()) {
				attachmentFile.setLastModified(System.currentTimeMillis());
			}
		}
	}

	/**
	 * Maps an attachment to its file in cacheDir. The name joins the layer URL, object id,
	 * attachment id and file name, so attachments of different layers and features never share a
	 * file. Returns null when the layer, cache directory or info is missing.
	 */
	final File getAttachmentFile(AttachmentInfo info) {
		if (popupInfo == null || PopupInfoUtil.getLayer(popupInfo) == null || cacheDir == null || info == null) {
			return null;
		}

		// the layer URL's slashes and colons would make directories, so they become underscores
		String attachmentName = PopupInfoUtil.getLayer(popupInfo).getUrl().replaceAll("\\W", "_") + "_" + this.objectId + "_" + info.getId() + "_" + info.getName();
		// Every character outside [A-Za-z0-9_] in the URL becomes "_". With object id 12,
		// attachment id 3 and name photo.jpg the name ends in "_12_3_photo.jpg".
		File file = new File(cacheDir, attachmentName);

		// deleteOnExit registers the file again on every call, so it is removed when the VM exits.
		if (!keepDownloads) {
			// will be deleted on exit
			file.deleteOnExit();
		}
		return file;
	}

	/**
	 * Ids with no recorded status give UNKNOWN instead of null.
	 */
	final AttachmentDownloadStatus getDownloadStatus(int id) {
		final AttachmentDownloadStatus attachmentDownload = downloadStatuses.get(new Integer(id));
		if (attachmentDownload != null) {
			return attachmentDownload;
		} else {
			return AttachmentDownloadStatus.UNKNOWN;
		}
	}

	/**
	 * Removes the selected attachment from the gallery. A server attachment, with id 0 or more, is
	 * queued in deletedAttachmentIds for the caller to delete remotely. A locally added one has
	 * its cache copy deleted and its pending add dropped.
	 */
	final void deleteSelectedAttachment() {
		if (this.selectedAttachment != null) {
			final AttachmentInfo selected = this.selectedAttachment;
			
			if (selected != null){
				// Negative ids mark files added on the device, which have nothing to delete on the
				// server.
				if (selected.getId() >= 0) {
					deletedAttachmentIds.add(new Integer(selected.getId()));
				} else {
					// newly created file; delete cache file
					File cacheFile = getAttachmentFile(selected);
					if (cacheFile != null) {
						cacheFile.delete();
					}
				}
				// remove from added list
				if(addedAttachments.containsKey(selected)) {
					addedAttachments.remove(selected);
				}

				// Removing by id also drops the attachment's download status.
				attachmentAdapter.removeAttachment(selected);
				attachmentAdapter.notifyDataSetChanged();
				updateAttachmentCount();
			}
		}
	}


	/**
	 * Same steps as deleteSelectedAttachment, but for the given attachment, and does nothing for
	 * null.
	 */
	private void deleteAttachment(AttachmentInfo attachment) {
		final AttachmentInfo fAttachment = attachment;
		if (fAttachment == null){
			return;
		}

		if (fAttachment.getId() >= 0) {
			deletedAttachmentIds.add(new Integer(fAttachment.getId()));
		} else {
			// newly created file; delete cache file
			File cacheFile = getAttachmentFile(fAttachment);
			if (cacheFile != null) {
				cacheFile.delete();
			}
		}
		// remove from added list
		if(addedAttachments.containsKey(fAttachment)) {
			addedAttachments.remove(fAttachment);
		}

		attachmentAdapter.removeAttachment(fAttachment);
		attachmentAdapter.notifyDataSetChanged();
		updateAttachmentCount();
	}

	/**
	 * Starts a download for the current selection, if there is one.
	 */
	final void downloadSelected() {
		if (this.selectedAttachment != null) {
			this.downloadAttachment(this.selectedAttachment);
		}
	}

	/**
	 * Opens the selection's cached file in another app; does nothing when no file is cached.
	 */
	final void openSelected() {
		if (this.selectedAttachment != null) {
			final AttachmentInfo selected = this.selectedAttachment;
			
			File downloadFile = getAttachmentFile(selected);
			if (downloadFile != null && downloadFile.exists()) {
				Uri uri = Uri.fromFile(downloadFile);
				openUri(uri, selected);
			}
		}
	}
	
	/**
	 * Opens the given attachment's cached file the same way, when it exists.
	 */
	private void openAttachment(AttachmentInfo attachment) {
		File downloadFile = getAttachmentFile(attachment);
		if (downloadFile != null && downloadFile.exists()) {
			Uri uri = Uri.fromFile(downloadFile);
			openUri(uri, attachment);
		}		
	}

	/**
	 * Asks the system for an app that can view the file, using the attachment's content type, and
	 * shows a toast when none is installed. The context must be an Activity.
	 */
	private void openUri(Uri uri, AttachmentInfo attachment) {
		final AttachmentInfo fAttachment = attachment;

		Intent viewIntent = new Intent();
		viewIntent.setAction(Intent.ACTION_VIEW);
		viewIntent.setDataAndType(uri, fAttachment.getContentType());

		// FLAG_ACTIVITY_CLEAR_TOP is set so an existing instance of the viewer activity is brought
		// to the front.
		viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			((Activity) getContext()).startActivity(viewIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getContext(), PopupContainer.getString(PopupString.ags_no_application_available_to_view_this_file_type), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Builds a new dialog for each tap so its title and Open/Download button match the current
	 * selection. A dialog set with setEditAttachmentDialog is reused as it is.
	 */
	final void showAttachmentDialog() {
		if (editAttachmentDialog == null || editAttachmentDialog == builtAttachmentDialog) {
			builtAttachmentDialog = this.buildAttachmentDialog();
			editAttachmentDialog = builtAttachmentDialog;
		}		
		this.editAttachmentDialog.show();
	}
	
	/**
	 * Delete is always offered. The second button is Open when a cached copy exists and Download
	 * otherwise. selectedAttachment must be set.
	 */
	private Dialog buildAttachmentDialog() {
		AlertDialog.Builder attachmentDialogBuilder = new AlertDialog.Builder(getContext());
		attachmentDialogBuilder.setTitle(selectedAttachment.getName());
		attachmentDialogBuilder.setNegativeButton(PopupContainer.getString(PopupString.ags_delete), new DeleteAttachmentClickListener(this));
		File downloadFile = getAttachmentFile(selectedAttachment);
		// The cache is checked when the dialog is built, so a download that finishes later does
		// not change the button.
		if (downloadFile != null && downloadFile.exists()) {
			attachmentDialogBuilder.setPositiveButton(PopupContainer.getString(PopupString.ags_open), new OpenAttachmentClickListener(this));
		} else {

			attachmentDialogBuilder.setPositiveButton(PopupContainer.getString(PopupString.ags_download), new DownloadAttachmentClickListener(this));
		}

		return attachmentDialogBuilder.create();

	}

	/**
	 * Once a different dialog is set here, showAttachmentDialog shows it and stops building its
	 * own.
	 */
	public void setEditAttachmentDialog(Dialog dialog) {
		editAttachmentDialog = dialog;
	}

	private AttachmentInfo getSelectedAttachment() {
		return this.selectedAttachment;
	}
	/**
	 * Returns ArrayList of Attachment IDs which are marked for deletion. This list of
	 * IDs should be used to delete the images from the server itself after this view has
	 * completed deleting the local images.
	 * @return a copy of the IDs marked for deletion
	 */
	public List<Integer> getDeletedAttachmentIDs(){
		// Hands back a copy, so the caller can delete on the server and then call
		// clearDeletedAttachmentIDs without the list changing underneath.
		if(this.deletedAttachmentIds == null){
			this.deletedAttachmentIds = new ArrayList<Integer>();
		}
		return new ArrayList<Integer>(this.deletedAttachmentIds);
	}

	/**
	 * Called after the deletions have gone through on the server, so the same ids are not sent
	 * again.
	 */
	public void clearDeletedAttachmentIDs(){
		if(this.deletedAttachmentIds == null){
			this.deletedAttachmentIds = new ArrayList<Integer>();
		} else {
			this.deletedAttachmentIds.clear();
		}
	}

	/**
	 * Add an attachment to this PopupView
	 *
	 * @param uri the uri of the file you want to add
	 * use Uri.fromFile to route a direct file to this method
	 */
	public void addAttachment(Uri uri) {
		// Resolves the Uri to a file. Content Uris are looked up through the media "_data" column,
		// and file Uris are converted with java.net.URI. Any other scheme, or a failed lookup,
		// adds nothing.
		File file = null;
		if ("content".equals(uri.getScheme())) {
			String[] projection = { "_data" };
			// managedQuery needs an Activity context; the query must return at least one row,
			// because the first row is read without checking.
			Cursor cursor = ((Activity)this.getContext()).managedQuery(uri, projection, null, null, null); 
			int column_index = cursor.getColumnIndexOrThrow("_data"); 
			cursor.moveToFirst(); 
			String path = cursor.getString(column_index);
			if (path != null) {
				file = new File(path);
			}
		} else if ("file".equals(uri.getScheme())) {
			try {
				// A malformed file Uri is ignored and leaves file null.
				file = new File(new URI(uri.toString()));
			} catch (URISyntaxException e) {
			}
		}
		AttachmentInfo info;
		// The original file, not the cache copy, is recorded as the added file, so
		// getAddedAttachments returns the user's file paths.
		if (file != null && (info = this.attachmentAdapter.createAttachmentFromFile(file)) != null) {
			this.addedAttachments.put(info, file);
			this.attachmentAdapter.notifyDataSetChanged();
			this.updateAttachmentCount();
		}
	}
	
	/**
	 * Returns an arraylist containing all files that are added to PopupView since its
	 * creation. The order of the elements in the resulting ArrayList is not necessarily
	 * the same order in which they were added via the PopupView.addAttachment(Uri) method.
	 * @return A non-null ArrayList containing the added files
	 */
	public List<File> getAddedAttachments() {
		// Returns a copy of the recorded files; they come in HashMap order, not in the order they
		// were added.
		if(this.addedAttachments == null) {
			this.addedAttachments = new HashMap<AttachmentInfo, File>();
		}
		return new ArrayList<File>(this.addedAttachments.values());
	}
	
	/**
	 * Forgets every pending add, for example after the files have been uploaded.
	 */
	public void clearAddedAttachments() {
		if(this.addedAttachments == null) {
			this.addedAttachments = new HashMap<AttachmentInfo, File>();
		} else {
			this.addedAttachments.clear();
		}
	}
}
