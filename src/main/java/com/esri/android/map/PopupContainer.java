/*
 * Shows a vertically stacked popup viewer: a toolbar row on top, a scrollable gallery of PopupView
 * pages in the middle, and a paging widget at the bottom that appears once two or more popups are
 * attached. Gallery navigation, paging-widget page picks and setSelection all end by calling
 * updateEditButton, and gallery navigation and page picks are refused while the selected popup is
 * editing. Colors, the editing listener and the cache directory are held here and copied into each
 * popup as it is attached. The toolbar swaps between a lone edit button and an editing set of
 * save, delete, geometry and cancel buttons. A shared static table supplies user-visible strings
 * that the application's string resources can override, and construction schedules a background
 * sweep of day-old cache files.
 */
package com.esri.android.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.esri.android.helpers.EsriUtils;
import com.esri.android.map.event.PopupEditingListener;
import com.esri.core.internal.executor.ThreadPoolManager;
import com.esri.core.internal.widget.PagingWidget;
import com.esri.core.internal.widget.ViewGallery;
import com.esri.core.map.Graphic;
import com.esri.core.map.popup.PopupInfo;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

/**
 * The container is itself the vertical LinearLayout; the constructor adds its three children in
 * top-to-bottom order.
 */
public class PopupContainer extends LinearLayout
{
  
  /**
   * Name of the subdirectory created under the base cache directory when the caller passes no
   * directory.
   */
  private static final String CACHE_DIR_NAME = "ArcGISCache";
  
  /**
   * Both are created in the constructor, and the gallery's navigation overrides and the page
   * listener refer to each other, so neither may be replaced alone.
   */
  ViewGallery gallery = null;
  PagingWidget pagingWidget = null;
  
  /**
   * Null when no directory was passed and the base cache directory could not be found; then no
   * directory is created and the cache sweep returns at once.
   */
  File cacheDir;
  /**
   * True only when the caller passed a directory; attachPopupView hands this value to each popup
   * as keepDownloads.
   */
  boolean usingDefaultCacheDir;
  
  private static final int DEFAULT_PADDING = 24;
  /**
   * Current colors, kept so that popups attached later get the colors that were last applied to
   * the existing ones.
   */
  int popupBackgroundColor;
  int popupTextColor;
  /**
   * Public default color values; the two pressed defaults reuse the selection and fill defaults
   * rather than holding their own numbers.
   */
  public static final int DEFAULT_POPUP_BACKGROUND_COLOR = Color.BLACK;
  public static final int DEFAULT_POPUP_TEXT_COLOR = -1645341;
  public static final int DEFAULT_SELECTION_COLOR = -1991424;
  public static final int DEFAULT_STROKE_COLOR = -1722724272;
  public static final int DEFAULT_FILL_COLOR = -14671840;
  public static final int DEFAULT_PRESSED_STROKE_COLOR = DEFAULT_SELECTION_COLOR;
  public static final int DEFAULT_PRESSED_FILL_COLOR = DEFAULT_FILL_COLOR;
  
  /**
   * Base64 text that createButtonDrawable decodes into the bitmap for one toolbar button.
   */
  private static final String EDIT_ICON_DATA = "iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAYAAAAeP4ixAAAFHElEQVRoBe2Zz0skRxTHe/w9OjoaHBAGDAZRNJeFQHKSLAsRloSc9h8ICTnkFAIBcwo5GXb/gEDIwpI95pCLp0AWFw+CsBAQRiMxA4ML4mJwdHR0dOx8voVtOu38qBlnehaxoKaqu6u63qdevfeqeiKu6zo3IbXdBAgx3IK8bpq81cjrppGOVgqUSqXeaGtr+xwZPsB7jlMWKF9w7w/y04mJiZe28kVa5X6BeICwP3V0dMQpHWXJcn5+bnKxWMxz/e3U1NQjG5iWgKytrX3d2dn5sKury+np6XFUCkQJAOf09NQ5OTkxmfpjYD6rBhM6iCAQ/GFfX5+j3N3d7bS3tzuRSMTIKq14MIeHh45yPp9/Mj09/UklmFBB1tfX54CYj8ViTn9/vzTxHIhRBBwLCqklJs3kcjnn4OBAMD+gmS+C7S6vNQNhZDQxt7m56e7s7LgI5Z6dnS0ybpScJP9NvpKAcVli7u7urptOp13s6lMalZQ3FI14mpAWLjSRwybeZDb/0YwCloxGo0tUr2hGgksz0sre3t4rwN5imeXUz5+aHhBLQMgrxbLZ7C9bW1tRCQPES2BmqKb9wqku28ExGHtiSSaofxxso+umgpSASMs7af0zs/eOj48XlpeXrWDk2Xp7ewX1fqggQQgEeA7E2wjxjWAkGPfuDQ0NWcF4fXDXI6GBlILAO91HgDz5e2W53ng8rmVVDuavoMCCIYBesQ+1a/jSqgLh4IGSeKwHih1VYO4i3/9gBEK/VQkeTA0FqQaxsbGRJC4sFgoF7as0uzYwGU9oPBixsvird+0vGwZiA8HASwg/Lm0oySNVgkFz75AvbQKQp8PDw3+azoGfhsQRWwi8ztjAwIDxPgLwkmIFApvtCG5ZceUZy+hH2v48ODjYpW0MaZU4MoNzyHr9/OW1Qa4L4Qnjh9nf3zf7LdkQIPJuaVz1jOKN1z5YXgukURCeUB4MGjEa0s6YnCbmVIRQ/7pBqkGwLxpl+SyWW06e8MFSMAqYKlleVhB1gzQLIgCV1ral0nLyt//P4vx3K9SDEBjiM7zPR3RRsHPq1URgyJog1LcmEFsIjHRMu1wZq+dqA4JWuqwZQi+zthHOEx8y+wu+rbg8y3t4lBW9SJqgvoRNjIYNofGtNcIm747vZGeM8ejoaAG/f5donWslRE0guMFJgQBUxJvkOOzECWIJyt+BKLRKE4JQst6i4ErlTo1LpN8saz+riIsdjADYkuVkCC5+rJcWsz6u3Sd2sQrECuUsrvE34OLy+TpfhGXYfgCvbqURDDmGkEl1YudqttaArRC4ZtFKVhG4lRCSywqE9W+0cQFyea4WDJq5TxwpuZFT+zKpLhdb5l3mthUILSc141pCaOQSRG9gaS1j9Dr92cI0HEJyWIF49iEQ8rvq6E81wDQFQrJYgaCNSRm6EiDfcdKbMxe+HwuYpkFIDFsQ8+HM+8aEhua1XfFxmKpgsJkvuSgGnjUVQmNZuV80MiaNKGP45tCDZubxZgng9F1qBLhRYsodvoy0y4t5GuRZ0yGsQOR6kyQPRPFCeyklAL/SEVWa0nPZkK5VXqRQIDRWVY3I9cpjSVglCSwYnb3RgjkE8ewVbTIsrRc8y9BMnk0fCVIETbO9p97UVBWE0Y2hS1jqElJ/jWUIhBnKFDAp7oUiLOOUTVW38dvb2wlmO59IJEp+4Sv75pAfVAUJWZ66h7Nyv3W/PcSOtyAhTrbVULcasZqmEBvdGI38C+bcazpvgdgJAAAAAElFTkSuQmCC";
  private static final String DELETE_ICON_DATA = "iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAYAAAAeP4ixAAADhUlEQVRoBe1ZPWsUQRh+577MXT6OJEQUwRBIJSmEVIKtomUqwULsrMTWVht/gD/AQhAEwVJR7GwDgaiFiKIggkLk1Jh4t7fj8+7eXObGvd2Z3Q0rxw7szdf79cwz8x47K6SUNAmlMgkgGEMJ5H9jcmIYqR3Gym6KhXaDvEtRtrtUe7gudzpRc1nGDgVIk3o3KiRuCSMyzo9V6h1DdduYytwVeadfZmOevI8tqrTNVfIQ7m/yO9+ptpw3K6avsSvzSsyck1RZGSswmJglOtsGiDkkxBqNcuKRpDpR2yPv7raYe5lkS5D/YU3+ep4kx/NWjLwWc/eQFa4mZQYOG0zQUTyNAMQoEAKQLp6v5DMzaMUXH9N9ovtr8seVeEkLIG9E+8IRkk84QKbPDE13wHNNSLDseEkZgNgDjDggPDfYivSHxMVTsvNU92W2E7dWg+TpeQQ2GwCJg6GHHicXAm0hkjggHChvxZ+od0ieQZUNyNQARD1YZTafRwmBxsFlL3WwizMHRvxGolfOWlYPLUJy5LljpWdrn+Vo8abhAy7s4ks6v9pC6BtBb2simZt8vHXbejveuDUQdqGX3eAo6iPZ27uGCdOnMT3STTzsSrqPlcK/terSPlrTgx4y22qf+s+4W6XqeWSYd9x2Hd9HSp6GBVVCn6oXX1szEmdGkNxAyl3hp0L+ZSXrOq700tTWjMQZb1KlOj9gq0P9ppJ1HVd6aeqcgFDwP8MB8D+3KoyI/3+42IwHgil/cgHCRtQeVTXH4zqeEkOgpvvNYqdw3RJI4RQYAZSMGAtSeLdkpHAKjABKRowFKbxbMlI4BUYAJSPGghTeLRnRKcAbCC4Ew1IlsafaruNKL02dCyO4sHkM55/wfO6R/0AF4jqu9NLUubxYLYWXDcscwJIWheu4purcTM0I7lMOrjuc3UYrSBLD9/1oifGjqYHgamjjvVg4Od6028xb0TqBW5fhDYybdvha7aoTyIORVYkPOtuCb2ezlybe8JEoUhtyOSOcmYbbiT8fzODKoabdmqSOAopTsNf6F0jX1qYDELEFo+uhYYEPOXywq8i7B9c/tk6j5JiNcJ+PsLIZJRs15gCkfw078QWMtENDoWP9GjXKQYYxfPn1r9vqW316GxoTx5FdvQ04GDAznMm5wezXH5H88s3WsBsQW6sFyKVOvwXEGuuyBBK7PAVMTgwjfwEwC2qz/7IsrAAAAABJRU5ErkJggg==";
  private static final String SAVE_ICON_DATA = "iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAYAAAAeP4ixAAAFaElEQVRoBe2ZXWgcVRTHz92Znc0k225TCQTyFAkUBBGxVFqUNptGFEoKxQRpIFAQpCD4XBB9ERSKEhF8EuyLfbBNovUjUExALATzZaQQEPpUyIu1lpU16+7OzPV/bneayex87G6ymyVkYHM/5s695zfn4565EVJK2g9XYj9AMMMBSLtp8kAjBxpp0hvQmzTvrk0rlgZ7Sdf6KSHvy+fmNsImFu26j4jfzj5DtvMhBB8hgb+SSvg7Ko/P3wqCaUtnF8tDb0PyZTK1EToEo8kkCaVBSe3jIAjuayvTEuuDacrTl9ShvU6dGlEaAFwKqKTsEOVK6bYHEb8P9VFZzFFaO0aHWQP4mYDQYTRsWhZSqbL9R1uDiMXT/WRoczCffsoYbEZEKUBoTFC5uKrrN92mv9xz0xLL2WNk6HPUpffR0RShJDIqWvBKK+lvclLXvF3e+p6CqMiUhDl16b0KIg1xkiHxp2RflT1Tea/w3vqegYjVwQHSErfhC710hM0JPqF7TMkrpSPvUZfxibfLXw/B9w/b3bba5BKJWQjfFwtBZFPJGZf0Ne8joVfLQcTKcAaR6Dal9YEaIBjjfWnOLIYSVG60FEQsnDIp6cwC4lnlE1HmpAQU84D+KA6C77fMR8T6mEGdHdPUoZ984thhPsGSSbpHm/++IdM/2tyMu1qiEXFjTKPiQ+zY+qt0BE7NIZY3uvArR5Z1ARAPwodsvxM52/ahO2g9/ddn1JG4qHziMCJU0D6xNb1NjpyQxjd3t7ria00HEWtDHyDVuEzd2Ow49YiGYOe+IrWpwAw3CqepabxYO/sOGWKSuqEFTj06OAGMEMeR1wBxKWJE6K1YZxfLZ4bheJMkEg+wgV2Rz/+0EDqb54ZYzF6kLm1SAbAm4iEWSNPe8kxRVzVSI2I1+wIlxC9IG0zigzxLFqgkR+WJ+R+iVkH+NAKfmIZPaEob/gTQ/7Ck+7S5ebwe5/ZPEQqidt+UtoxMtI86oTg+kNy0iPJWif5zLgHmun8ybovVoSxSje8BYCrn5lTcm8VWP5SnsnWqXuf2TxPo7CrmG4lvFQRnpOoHG39KOayBt/2VWDpz2T+Z0qAupuHUpvqqi4fgCDW+UwiWIxCEyg+/gBZOKPtWMR8eylkp148CiJ3X1D8XS9n3XBiVBOpiFhAZNYa1GK0JjlDvNhKh3DW9ZZVpqUhjJiYrb786rbZhYwVstjnkcLkywcw+RX5wFZP+Coitb4o4CEtel8mpca8wO6lXg6wP/4k33qPsm500KFwyTBEwjwDzD2AsmUf+lH6SesRBOHIREerluIy2HrDq8HvIyOPN9qhPzSAInp0FZUg2Ma7bMq0CApteHISkDSoUziFCRabl9UDw2GofSWsTELIQqAnv7CywCcF5x+ZgEJvJqocLZNsMUXMO5V0yql4FIrtv3UGsPYeHClEPqnussRSmUKcd3Ii5OEIlZ9ZiRjV0uwqEZ5H69DxO+V5DNR6m1mUfR6iZWofXO67K2b0TCOvCaaQls+gzvf1113c5QgWtH6gRdyA08zM08wrajWuGI1RSe9Ods1llpEbcRaGZlyqaCT2ydMduKzlCFYsvSvO7jW39TWhEasRdD5q5U/GZ0HMld6yn5Ah1vhUQvGZNIDywAsNmVhsMf+UlZ1b42VZcNYOwMIBZqPhMNAwf4WhToee0zQCryUf8C8NnTlZ8JuO/h5zmphQ3Rqv7m9tTl0ZcUSqa4X0m5/apUtIK/pcxsa2vRY2GQFg2BWPZ7DOP0w0+hyoWzyMRbDxU7wC6IdPyridojM1rAL+7u5nNeteopb5jkFoWacWYhk2rFcLVs8YBSD1vqxVj941G/gdy4IhlIJg9sAAAAABJRU5ErkJggg==";
  private static final String GEOMETRY_ICON_DATA = "iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAYAAAAeP4ixAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA69pVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMC1jMDYwIDYxLjEzNDc3NywgMjAxMC8wMi8xMi0xNzozMjowMCAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wUmlnaHRzPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvcmlnaHRzLyIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcFJpZ2h0czpNYXJrZWQ9IkZhbHNlIiB4bXBNTTpPcmlnaW5hbERvY3VtZW50SUQ9InV1aWQ6NUVGMDcwRTBEQzAyRTAxMTk5RTY4RURENDY3Q0E1QkQiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6MTZGNDU4RjVGMTNBMTFFMDg5Q0RGQUM1MjMzODNBNjIiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6MTZGNDU4RjRGMTNBMTFFMDg5Q0RGQUM1MjMzODNBNjIiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENTNSBNYWNpbnRvc2giPiA8eG1wTU06RGVyaXZlZEZyb20gc3RSZWY6aW5zdGFuY2VJRD0ieG1wLmlpZDowRTREOEFCMzdFMjU2ODExQkQzNThEM0E0Njk3NDRFOCIgc3RSZWY6ZG9jdW1lbnRJRD0idXVpZDo1RUYwNzBFMERDMDJFMDExOTlFNjhFREQ0NjdDQTVCRCIvPiA8L3JkZjpEZXNjcmlwdGlvbj4gPC9yZGY6UkRGPiA8L3g6eG1wbWV0YT4gPD94cGFja2V0IGVuZD0iciI/PoBzUFsAAAc+SURBVHja7JltaFNnFMdv0pgarda3SKCQURAKBaVQKAjCykTYYCiVDkXY2BhYHA4KA3Ff/DDcJ3FQkIkFGUw2ViwTYcIQLBVlH8piKtWCUCwWCoXRatvY2Ni0+/0vzyN3MWmSJtEwvHB4wr0355z/eX+e61tZWXH+D5fvHZB3QN4BqSyQWCz2VgG0tra6a6BAZT9geV//gyahEegyTJJl1isEfQnthiLQMHQbGijJIwAI+Xy+n/x+/5GamhqH1dH7y8vLTjqdnmI9xGtDZQLRBv/ryIlIDnKtHK19yP2Cd5Jr8ggMz9fW1h4JhUIOqxMIBFwgqVTKSSaTEegmgvZwb6Kk+Pb5ogC4iZx6yQoGgy6QpaUlZ3FxUbKOsNYA6JOiPRKPx/du2LDhr/r6eqeurk7Mh2B+hUdNCDgO8+Ds7KwzPz8//PLly5K8sm7durZNmza1SBZAUhisl9uP0O0YRtv7/Plz59mzZ87CwsJ+wAwU5REU/3Tz5s3Oli1b9PsuTNuxWlrPWO8i/DeFG1cLoFrWWjRkeXlh27ZtzsaNGxUFn+FlhZLkXMSYg8jap3e53/nixYuBbLJyAoFBE1Zy3YwH+lnT9hnM+tevX59CcFCKyP2K57VcygeFLfL0OyXe8oByg/tpZPQLiKICgzXhfTfkCgaCojMCIfQwbtRve+HmCBYMSgEJkBKleMQmNwYJijchOykg8hRXoyIDMK5OiUQiKxB/LgHE6W0JEEMEnHjw4EGn7t+7dy+KZa6KmVVCRUCC1kL6rwUinuINRU2Sd0q2dNA7hJqrU1bP5gKChS9DkxIAgyB0FRArrE+gvR6GR2XYEumoDTPxlgzkStZVyZYO6DJldMpu+FxAdu7cmSReDxNStwidOlUUhZcsKFfrN3lxgZjtU9yWElp4pk95AM+TkmO9o9BS2AImQfU6hHeS8k5RQEyeDMFwDwz/gFmzmEiIQGC9Lqh3enpaZbGkZJeyVMevkTdCgbmk3DNVS7JG+f0xMsYJNWdNQEyujANmGObNAqFLSuOtPimg+s7vkjyiBmt49wHmkvia8JbiwxSbcfUsAcllMH8hwsTAq6hCSYx1KSlLGTz1X/GQQcRTvL3PJPvp06dqvDm9UTCQzD6h+FU4We+UehkPuzy9pVX3kT0hMPny0F+oIC8TOziW87I8M+T8gBe+LURWwKnSCxDn8MIp5Y8JKXXkD6Ew9KfZTlQ3EIEg1E4pZ9TJAbKLYnCdCtdsxvsk9A2vXqxaIIDoEQglv6mIuwAwSNVsoKLZKhfi/o94TFPrhYJz5A2CSGSCoJcM0lsaduzY4YTDYTVql7Zu3ao+d55po7HqPIKF03Nzc2nlBSAiAsFQ2qARX8OpGqQ8Yjd5yhtC7ABrr7+KvOE2RuWESjHhNIXyNywIKW4bsqYBjS/aZuCV2aoLLZVZ+kgjoJo1GQOgi/1Ir7H+a6MN48sj6FrVAdHeA6vfgQYFRs0R6uJ3b5Z3JzWDRaPRVLUBacTyd/BAA7NWGCUHyZfdKsF090wwkwBsp+OPFdzZHz582MayL8ujk+UGYauTCEBhlL1F9dqtCuYB44Igl8bsvJe3alHaDpJUvxOPNTbR7MRKBTkbj8cF8rDOBcoBwia2mbq1hJl8BWa/DgXZq3RxP8K9qZmZGbcw5AUCiHoS7hcsU6NGZHaE41AD94M68aDKHMS9Z0nS/gKVHs04ZHsNhE1s8TfXKzDIGeH5lACIvJNyYJV9yHF2gnVqPHglgRdklSHcW8ezn7FOh/HOacrl6XyjvDo21O15LycI6xEPmBRgkhrnFQ3ZTlJyAkH5fdp2mk1ODwyGjOIJmHxF2euw29LVNjymrPYgvFvbAaPAqiAywOhEpR3vj2nMlyGKOtcCSMjONjCYtbGri2ryD95KASaoAzw1plweEQgAdJvqI36N5FdeELY6Qe3wHrNNM5cc/yonjY80EmiEBsjno6OjIQ+QE1g4aJrSq0OCTOJ+Dzy6FQpmc7arGBDe6pRvJxpYZS/dC51AuA6Pm6F4LBYbQPkI3ujwMB0yx/+ZOTFG7pyTEoptOwB6Z6dCQNjq5E3sooAwaY4Ql98j/IwsTqw2AaJJXlISmpN5fVr4CJrJnJskGM/9Z4qtFIi8fQR3fofSKcLkDN4Jyr0CImCU4BgCDxN2M5lutwOgznDfBIiCP71h8SjLAdZWAM1Cd/HODT17/Pjxa8dBno9BAv43yrdWCoT9rFDyN8T79+9nPVQ2nx+iJPaT7du3V8wTFkjJQ2MuEKbyHdPxqs2pcoMo+jhorUeh9KFO5VOlQVQUCMpHAdKqDZJ34KwEiIoCAcAxTQY5vDFcThAVO3wwHb/DnNq/Uh7qp7j8CohxleZygagYEBNWbeo1hNU1lL9COZ5QYZDSGjLVLAWmHCAqCUTfF98DxISapZQ1Rzwu6Z5otdP1tw7EfFcck/X1KUAKS3kBsfuIch+A6/pXgAEAGDN7fx4MEqwAAAAASUVORK5CYII=";
  private static final String CANCEL_ICON_DATA = "iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAYAAAAeP4ixAAAD3ElEQVRoBe2Y3UorMRSFZ9pSbBW9EvoAgjDQdyj0VQ4IPpAgnFcp9B3kDAq96KXYK6XVtlo9a+UkkpPOZHZSRZEJTOcns9feX3YmP03f3t6Sn1AaPwGCDDXId8tknZE6I5/UAnXX+qSGjZZtxVrmed5rNBqXsF+3Wq3zk5OTWYzWZDI5fnl5uYBt+/X19SzLstsYnTRmZtcQIwBkdIpArnA9DIXRENTpa50cMMMYmGAQQsDxaG9vL+t2u6rxHh8fk+VyeYUMiWEIgaCp03d0cjRMMEwQiIGA4+zw8DBBEArk6ekpeXh4SHAWwRiITqfTpw7OSgeNoXTQMMEwYhAXgq3YbDZVAJvNJmFW7u/vCZMjM4OybqYhxgg+Ozo6Sop02CihMKLhtwwiTdOEB4EYEANjgOgyYwasKK2fMghXh1li1tmF6duSKL0UgUDwgsLagQqczk0pg7GD4DUB3UyU6VgwHNEqi2j4xbewKYMwHmwY/SxDN2OLDnnP1vVBlOkAfmPqfGcRSLvdPgfMKbpQ325BV9iFwX2Gvj7ie76MlunA5xV9u/VF9+KPfT6fH+/v748ZXJGQ/YxzkxkAYKeqDg4O3j9sX2MYHWjki8ViADvRRCsG0Q6O4SAIZr1eK1O07Na3ZYJ2z4QA7ADPRRC0DwWhTRAMs8PCLEgzEQqh9I0j5U3+04PdCA4ru5lcMkl0Jjg4BK+3RMNvQTC3gBjScUFd1KNdIOgwpmvZgTIz/GZO7Yeh19C40d0pOBPG164g1OHMO8YRC3MD2wGOaAjY7v530Gw24zJeNGnRoVtoS41dS+w3ovxOp9Pe8/PzCEMs11fBsdCGttSgVrCAZRANwgUgguCs/REjV0atooWmFav3MgrErGK57OCMzckOH6vXUVElbWirZ/3SVXORrfssGMRAcAFYtZB0nbn3BDFbAGr5tgCurXsfBGJD2JuimGyYQGyYqv2MsSk6i0E0hGgpXuTI9+wjYEQgFkQ/IhOcJ3h4SwmMeAAQgWBJfoH+GwsxAAGPGJg+fcO2sog2VhidmhEftjtjDxBN5XBtZwZLFwL8+4eDV77Cl6uOu7u73mq1usYEhldF5Q/e4jrM1ea+nXWVhb7ok77xsquzdb/1oMwIOz0KXldFoAP1OZfCXGufohhFL1lwXhgBhPFXBcMG8zWG0Xk/v19YwVY9K4TRENw9Vtmbev5lWtTNgiHo04iGnv+DiYAw/lyYKAiC7LIf4Wr1Uomk6S9cx67FmcXfHK1QznBE7Ut2AaHjb1NEE+K3idYTSA3iaZwvqaoz8iXN7nFaZ8TTOF9S9WMy8hcCzB3l3DD6RQAAAABJRU5ErkJggg==";
  /**
   * View ids used by the toolbar's RelativeLayout rules, so that delete can sit left of save and
   * geometry left of delete; they must stay distinct within the toolbar.
   */
  private static final int LAYOUT_ID = 10;
  private static final int EDIT_BUTTON_ID = 11;
  private static final int SAVE_BUTTON_ID = 12;
  private static final int DELETE_BUTTON_ID = 13;
  private static final int GEOMETRY_BUTTON_ID = 14;
  private static final int CANCEL_BUTTON_ID = 15;
  
  /**
   * Copied into every popup on attach; setPopupEditingListener also pushes a new listener into
   * popups already attached.
   */
  PopupEditingListener editingListener;
  
  /**
   * Row holding the toolbar buttons; setPopupToolbar can replace its content.
   */
  private ViewGroup toolbarContainer;
  /**
   * Built once in createToolbar; the edit and save buttons share the same spot at the right edge,
   * and the swaps in this class show only one of them at a time.
   */
  ImageButton editButton;
  ImageButton saveButton;
  ImageButton deleteButton;
  ImageButton geometryButton;
  ImageButton cancelButton;
  
  
  /**
   * Passes a null cache directory, so the default subdirectory under the base cache directory is
   * used.
   */
  public PopupContainer(Context context)
  {
    this(context, null);
  }
  
  public PopupContainer(Context context, File cacheDirectory)
  {
    super(context);
  
    // Replace the default strings with any string resources the
    // application defines, so they can be localized.
    loadStrings(context);
     
    // May still be null here; the default directory is worked out after the views are built.
    cacheDir = cacheDirectory;
    
    setOrientation(LinearLayout.VERTICAL);
    setGravity(Gravity.CENTER_HORIZONTAL);
    
    ScrollView scrollView;
    
    scrollView = new ScrollView(context);
    // A fade length of 0 means no fading shadow is drawn at the scroll view's edges.
    scrollView.setFadingEdgeLength(0);
    
    
    // Set before any popup is attached, because attachPopupView applies these fields to each new
    // popup.
    popupBackgroundColor = DEFAULT_POPUP_BACKGROUND_COLOR;
    popupTextColor = DEFAULT_POPUP_TEXT_COLOR;
    
    // Added first so it sits at the top, spanning the width and taking only its own height.
    toolbarContainer = createToolbar();
    addView(toolbarContainer, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    
    // Anonymous subclass so that gallery navigation also moves the paging widget and refreshes the
    // edit button; each override returns without moving while the selected popup is editing.
    gallery = new ViewGallery(context) {
      @Override
      public void showNext()
      {
        if (getSelectedPopup().editing)
          return;
        // The target index is computed before super moves the gallery and may fall outside 0 to
        // count-1; syncPagingWidget wraps it, e.g. moving next from the last of three popups gives
        // 3, which becomes page 1.
        int oldDisplayedChild = gallery.getDisplayedChild();
        int newDisplayedChild = oldDisplayedChild + 1;
        super.showNext();
        syncPagingWidget(newDisplayedChild);
        pagingWidget.handleKeyScroll(View.FOCUS_RIGHT);
        updateEditButton();
      }

      @Override
      public void showPrevious()
      { 
        if (getSelectedPopup().editing)
          return;
        int oldDisplayedChild = gallery.getDisplayedChild();
        int newDisplayedChild = oldDisplayedChild - 1;
        super.showPrevious();
        syncPagingWidget(newDisplayedChild);
        pagingWidget.handleKeyScroll(View.FOCUS_LEFT);
        updateEditButton();
      }
    };
    gallery.setBackgroundColor(Color.WHITE);
    scrollView.addView(gallery, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.FILL_PARENT));

    // The widget is bound to the gallery; its listener maps 1-based page numbers back to 0-based
    // gallery indexes.
    pagingWidget = new PagingWidget(context, gallery);
    pagingWidget.setOnPageSelectedListener(new PagingWidget.OnPageSelectedListener() {

      @Override
      public void execute(int newPageNumber)
      {
        // A page pick while editing is ignored, so the popup being edited stays in view.
        if (getSelectedPopup().editing)
          return;

        // pagingWidget page numbering starts at 1, gallery at 0
        gallery.setDisplayedChild(newPageNumber - 1);
        gallery.refreshDisplayedChild();
        updateEditButton();
      }

      // Reports false when no popup is selected, so an empty container never counts as editing.
      @Override
      public boolean isEditMode()
      {
        if (getSelectedPopup() == null)
          return false;
        return getSelectedPopup().editing;
      }
    });

    // Height 0 with weight 1 lets the scroll view take all the height left between the toolbar and
    // the paging widget.
    addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 1));
    addView(pagingWidget, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    
    // Only the no-directory case looks up the base cache directory; if that lookup returns null,
    // cacheDir stays null and nothing below touches the file system.
    if (cacheDir == null)
    {
      usingDefaultCacheDir = false;
      File esriCacheDirBase;
      
      // If no cache directory was given, use a directory named
      // "ArcGISCache" under the base cache directory.
      if ((esriCacheDirBase = EsriUtils.getCacheDirectory(getContext())) != null)
        cacheDir = new File(esriCacheDirBase, CACHE_DIR_NAME);
    }
    else
    {
      // if the developer provides the cache dir use it.
      usingDefaultCacheDir = true;
    }
    
    // mkdirs also creates missing parent directories; it returns false when the directory already
    // exists, and its result is not checked.
    if (cacheDir != null)
      cacheDir.mkdirs();
    
    // The sweep of day-old files runs on a shared background executor so the constructor does not
    // wait on file I/O.
    try
    {
      ThreadPoolManager.secondaryExecutor.submit(new Runnable() {
        @Override
        public void run()
        {
          deleteOldCacheFiles();
        }});
    }
    catch (RejectedExecutionException e)
    {
      // old cache files are left in place
    }
  }
  
  // Shows the edit button only when the selected popup is editable.
  void updateEditButton()
  {
    // Called after each attach and each selection change; with no selected popup, or before the
    // toolbar exists, the button is left as it is.
    PopupView popup = getSelectedPopup();
    
    if (popup == null || toolbarContainer == null)
     return;
    
    // INVISIBLE rather than GONE keeps the edit button's space in the RelativeLayout.
    if (editButton != null)
    {
      if (popup.isEditable())
        editButton.setVisibility(View.VISIBLE);
      else
        editButton.setVisibility(View.INVISIBLE);
    }
  }
  
  /**
   * Builds the toolbar row with a vertical three-stop gradient and five buttons of 58 by 58
   * pixels; all but the edit button start GONE, matching the state that setEditingMode(false)
   * produces.
   */
  private ViewGroup createToolbar()
  {
    RelativeLayout layout = new RelativeLayout(getContext());
    layout.setId(LAYOUT_ID);
    // Three gradient stops, applied top to bottom.
    int[] grads = new int[3];
    grads[0] = -12040120;
    grads[1] = -14671840;
    grads[2] = -15724528;

    GradientDrawable originalGradient = new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM, grads);
    originalGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
    originalGradient.setGradientRadius(0);
    originalGradient.setStroke(1, -14671840);
    layout.setBackgroundDrawable(originalGradient);
    // Insets the buttons by 1 pixel on the left and right and 2 pixels at the bottom.
    layout.setPadding(1, 0, 1, 2);
    
    editButton = new ImageButton(getContext());
    saveButton = new ImageButton(getContext());
    deleteButton = new ImageButton(getContext());
    geometryButton = new ImageButton(getContext());
    cancelButton = new ImageButton(getContext());
    
    Drawable buttonDrawable;
    
    RelativeLayout.LayoutParams lParams;
    
    // Every button gets its own drawable from createButtonDrawable, each with a border.
    buttonDrawable = createButtonDrawable(EDIT_ICON_DATA, true);
    editButton.setId(EDIT_BUTTON_ID);
    editButton.setBackgroundDrawable(buttonDrawable);
    lParams = new RelativeLayout.LayoutParams(58, 58);
    lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
    lParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
    editButton.setOnClickListener(new EditButtonClickListener(this));
    layout.addView(editButton, lParams);
    
    buttonDrawable = createButtonDrawable(SAVE_ICON_DATA, true);
    saveButton.setId(SAVE_BUTTON_ID);
    saveButton.setBackgroundDrawable(buttonDrawable);
    // Hidden until setEditingMode(true), setEditButtonsVisible(true) or
    // setPopupEditButtonVisibility shows it.
    saveButton.setVisibility(View.GONE);
    lParams = new RelativeLayout.LayoutParams(58, 58);
    lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
    lParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
    saveButton.setOnClickListener(new SaveButtonClickListener(this));
    layout.addView(saveButton, lParams);
    
    buttonDrawable = createButtonDrawable(DELETE_ICON_DATA, true);
    deleteButton.setId(DELETE_BUTTON_ID);
    deleteButton.setBackgroundDrawable(buttonDrawable);
    deleteButton.setVisibility(View.GONE);
    lParams = new RelativeLayout.LayoutParams(58, 58);
    lParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
    // Anchored to the save button's id, so delete sits just left of save once both are visible.
    lParams.addRule(RelativeLayout.LEFT_OF, SAVE_BUTTON_ID);
    deleteButton.setOnClickListener(new DeleteButtonClickListener(this));
    deleteButton.setPadding(0, 0, 3, 0);
    layout.addView(deleteButton, lParams);
    
    buttonDrawable = createButtonDrawable(GEOMETRY_ICON_DATA, true);
    geometryButton.setId(GEOMETRY_BUTTON_ID);
    geometryButton.setBackgroundDrawable(buttonDrawable);
    geometryButton.setVisibility(View.GONE);
    lParams = new RelativeLayout.LayoutParams(58, 58);
    // With alignWithParent set, RelativeLayout uses the parent in place of the delete button as
    // the LEFT_OF anchor when delete is GONE.
    lParams.alignWithParent = true;
    lParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
    lParams.addRule(RelativeLayout.LEFT_OF, DELETE_BUTTON_ID);
    geometryButton.setOnClickListener(new GeometryButtonClickListener(this));
    geometryButton.setPadding(0, 0, 3, 0);
    layout.addView(geometryButton, lParams);
    
    
    buttonDrawable = createButtonDrawable(CANCEL_ICON_DATA, true);
    cancelButton.setId(CANCEL_BUTTON_ID);
    cancelButton.setBackgroundDrawable(buttonDrawable);
    cancelButton.setVisibility(View.GONE);
    lParams = new RelativeLayout.LayoutParams(58, 58);
    // Cancel alone sits on the left edge, opposite the save button.
    lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
    lParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
    cancelButton.setOnClickListener(new CancelButtonClickListener(this));
    
    layout.addView(cancelButton, lParams);
    
    return layout;
}

  
  /**
   * Returns null for null or empty data. Otherwise it layers the decoded image over a background
   * and wraps two such stacks in a state list: a transparent background for the normal state and
   * one filled with DEFAULT_SELECTION_COLOR for pressed or focused. addBorder adds a 2-pixel
   * stroke to both backgrounds.
   */
  static Drawable createButtonDrawable(String imageDataBase64, boolean addBorder)
  {
    if(imageDataBase64 == null || "".equals(imageDataBase64))
      return null;

    BitmapDrawable defaultButtonImage = (BitmapDrawable) decodeBitmapDrawable(imageDataBase64);
    
    GradientDrawable defaultBackground = new GradientDrawable();
    defaultBackground.setColor(Color.TRANSPARENT);
    defaultBackground.setGradientType(GradientDrawable.OVAL);
    defaultBackground.setCornerRadius(100);
    
    if (addBorder)
      defaultBackground.setStroke(2, -11513776);
    
    GradientDrawable selectedBackground = new GradientDrawable();
    selectedBackground.setColor(DEFAULT_SELECTION_COLOR);
    selectedBackground.setGradientType(GradientDrawable.OVAL);
    selectedBackground.setCornerRadius(100);
    
    if (addBorder)
      selectedBackground.setStroke(2, DEFAULT_SELECTION_COLOR);

    // Both stacks hold the same BitmapDrawable instance as their top layer; only the background
    // layer differs.
    LayerDrawable defaultState = new LayerDrawable(new Drawable[] {defaultBackground, defaultButtonImage});
    LayerDrawable selectedState = new LayerDrawable(new Drawable[] {selectedBackground, defaultButtonImage});

    // adjust insets of list layer elements so they are all the same size
    
    for (int i = 0; i < defaultState.getNumberOfLayers(); i++) {
      // Layer i gets an inset of (i+1)*3 pixels on every side: 3 for the background and 6 for the
      // image, so the image sits 3 pixels inside its background.
      int inset = (i+1)*3;
      defaultState.setLayerInset(i, inset, inset, inset, inset);
      selectedState.setLayerInset(i, inset, inset, inset, inset);
    }
    // A StateListDrawable uses the first entry whose states all match, so the pressed and focused
    // entries must be added before the plain ones; the last two cover every remaining state, since
    // a view either is or is not checked.
    StateListDrawable stateButtonImage = new StateListDrawable();
    
    // checked - pressed
    stateButtonImage .addState(new int[]{android.R.attr.state_checked, android.R.attr.state_pressed}, selectedState);
    
    // unchecked - pressed
    stateButtonImage .addState(new int[]{- android.R.attr.state_checked, android.R.attr.state_pressed}, selectedState);

    // checked - focused
    stateButtonImage .addState(new int[]{android.R.attr.state_checked, android.R.attr.state_focused}, selectedState);

    // unchecked - focused
    stateButtonImage .addState(new int[]{- android.R.attr.state_checked, android.R.attr.state_focused}, selectedState);
    
    // checked - none
    stateButtonImage .addState(new int[]{android.R.attr.state_checked}, defaultState);

    // unchecked - none
    stateButtonImage .addState(new int[]{- android.R.attr.state_checked}, defaultState);
    
    return stateButtonImage;    
  }
  

  /**
   * Replaces everything in the toolbar row, built-in buttons included. The button fields keep
   * pointing at the removed views, so later setEditingMode calls change views that are no longer
   * shown. Passing null leaves the row empty.
   */
  public void setPopupToolbar(ViewGroup toolbar)
  {
    toolbarContainer.removeAllViews();
    if (toolbar != null)
      toolbarContainer.addView(toolbar);
    invalidate();
  }
  

  /**
   * Maps a possibly out-of-range gallery index to a 1-based page. The gallery needs at least one
   * child, since taking the remainder by a zero count throws ArithmeticException.
   */
  final void syncPagingWidget(int newDisplayedChild)
  {
    int displayedPage = newDisplayedChild % gallery.getChildCount();
    // Java's % keeps the sign of the dividend, so a negative index needs the count added: with 3
    // popups, -1 % 3 is -1, which becomes 2, and page 3 is selected.
    if(displayedPage < 0)
    {
      displayedPage += gallery.getChildCount();
    }
    pagingWidget.selectPage(displayedPage + 1);
  }


  /**
   * Adds the array of popupviews to the container. Use addPopUpView instead to
   * be able to access the PopupView object.
   * 
   * @param popupViews
   */
  public void addPopUpViews(PopupView[] popupViews)
  {
    // Each view goes through attachPopupView, so it receives the same listener, cache settings and
    // colors as one added by addPopUpView.
    for (PopupView v : popupViews)
      attachPopupView(v);
  }
  
  /**
   * Copies the container's current state into the popup before adding it to the gallery, then adds
   * one page to the paging widget.
   */
  private void attachPopupView(PopupView popupView){
    popupView.editingListener = editingListener;
    popupView.cacheDir = cacheDir;
    // keepDownloads follows usingDefaultCacheDir, so it is true only when the constructor received
    // a directory.
    popupView.keepDownloads = usingDefaultCacheDir;
    popupView.applyBackgroundColor(popupBackgroundColor);
    popupView.applyTextColor(popupTextColor);
    gallery.addView(popupView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.FILL_PARENT));
    pagingWidget.addPage();
    // A single popup hides the paging widget: after the first attach the count is 1 and it is
    // GONE; after the second the count is 2 and it becomes VISIBLE.
    pagingWidget.setVisibility(pagingWidget.getPageCount() < 2 ? View.GONE : View.VISIBLE);
    updateEditButton();
  }

  /**
   * Adds a new PopupView to the container. Returns null if PopupInfo has not
   * been initialized.
   */
  public PopupView addPopUpView(PopupInfo info, Graphic graphic)
  {
    // An uninitialized PopupInfo is refused the same way as a null argument; nothing is added and
    // the paging widget is untouched.
    if (info == null || graphic == null || !info.isInitialized())
      return null;
    PopupView ppv = new PopupView(getContext(), info, graphic);
    attachPopupView(ppv);
    return ppv;
  }

  /**
   * Returns the number of popups in the container.
   */
  public int getPopupCount()
  {
    return gallery.getChildCount();
  }

  /**
   * Returns the currently selected PopupView.
   */
  public PopupView getSelectedPopup()
  {
    // Several methods here treat a null result as no selection.
    return (PopupView) gallery.getCurrentView();
  }

  /**
   * Returns the index of the currently selected PopupView.
   * 
   * @return The index of the currently selected PopupView, with the first
   *         position starting at 0.
   */
  public int getSelection()
  {
    return gallery.getDisplayedChild();
  }

  /**
   * Sets the currently selected popup of the container.
   * 
   * @param pos The position (index) of the PopupView to be selected, with the
   *            first position starting at 0. Providing a value of &lt;0 wraps
   *            around to the end of the set.
   */
  public void setSelection(int pos)
  {
    // Adds the popup count until the index is no longer negative, e.g. with 4 popups -1 becomes 3
    // and -6 becomes 2. A negative pos needs at least one popup, and a pos at or past the count is
    // passed on unchanged.
    while (pos < 0)
      pos += getPopupCount();
    gallery.setDisplayedChild(pos);
    gallery.refreshDisplayedChild();
    // The paging widget counts from 1, so gallery index pos is page pos + 1.
    pagingWidget.selectPage(pos + 1);
    updateEditButton();
  }
  
  /**
   * Sets the state on the selected popup first, then swaps the toolbar: edit is shown outside
   * editing; save, delete, geometry and cancel during it. Save, an accepted delete and cancel
   * come here with false. With no popup selected nothing changes, toolbar included.
   */
  public void setEditingMode(boolean editing)
  {
    if(getSelectedPopup() == null) return;
    
    getSelectedPopup().setEditing(editing);
    
    
    if(editButton == null || saveButton == null || deleteButton == null || geometryButton == null 
        || cancelButton == null)
      return;
    
    // The same visibility swap as setEditButtonsVisible, done here after the popup's own editing
    // state is set.
    if (editing)
    {
      editButton.setVisibility(View.GONE);
      saveButton.setVisibility(View.VISIBLE);
      deleteButton.setVisibility(View.VISIBLE);
      geometryButton.setVisibility(View.VISIBLE);
      cancelButton.setVisibility(View.VISIBLE);
    }
    else
    {
      editButton.setVisibility(View.VISIBLE);
      saveButton.setVisibility(View.GONE);
      deleteButton.setVisibility(View.GONE);
      geometryButton.setVisibility(View.GONE);
      cancelButton.setVisibility(View.GONE);
    }
  }
  
  /**
   * Performs the same button swap as setEditingMode without touching any popup's editing state;
   * true gives the editing set, false the lone edit button.
   */
  private void setEditButtonsVisible(boolean visible){
    if(editButton == null || saveButton == null || deleteButton == null || geometryButton == null 
        || cancelButton == null)
      return;
    if(visible){
      editButton.setVisibility(View.GONE);
      saveButton.setVisibility(View.VISIBLE);
      deleteButton.setVisibility(View.VISIBLE);
      geometryButton.setVisibility(View.VISIBLE);
      cancelButton.setVisibility(View.VISIBLE);
      
    }else{
      editButton.setVisibility(View.VISIBLE);
      saveButton.setVisibility(View.GONE);
      deleteButton.setVisibility(View.GONE);
      geometryButton.setVisibility(View.GONE);
      cancelButton.setVisibility(View.GONE);
    }
  }
  
  /**
   * Only resets the selected popup's attachments; the editing flag and the toolbar stay as they
   * are until setEditingMode is called.
   */
  public void cancelEditing(){
    if(getSelectedPopup()!=null){
      getSelectedPopup().resetAttachments();
    }
  }
  
  /**
   * @return true if the currently selected PopupView is in editing mode.
   */
  public boolean isEditing()
  {
    // Same check as the paging widget's isEditMode: no selected popup means false.
    if (getSelectedPopup() == null)
      return false;
    
    return getSelectedPopup().editing;
  }

  /**
   * Listener used to notify of editing related events.
   */
  public void setPopupEditingListener(PopupEditingListener editListener)
  {
    // Stored for popups attached later, then pushed into every popup already in the gallery;
    // children that are not a PopupView are skipped.
    editingListener = editListener;
    View view;
    for(int c = 0; c < gallery.getChildCount(); c++)
    {
      view = gallery.getChildAt(c);
      if(view != null && view instanceof PopupView)
      {
        ((PopupView)view).editingListener = editingListener;
      }
    }
  }

  /**
   * Sets the background color of the popup views.
   */
  public void setPopupBackgroundColor(int backgroundColor)
  {
    // Stored for later attaches, applied to each attached popup, and also used as the paging
    // widget's background.
    popupBackgroundColor = backgroundColor;
    View view;
    PopupView popupView;
    for(int c = 0; c < gallery.getChildCount(); c++)
    {
      view = gallery.getChildAt(c);
      if(view != null && view instanceof PopupView)
      {
        popupView = (PopupView)view;
        popupView.applyBackgroundColor(backgroundColor);
      }
    }
    if (pagingWidget != null)
    {
      pagingWidget.setWidgetBackgroundColor(backgroundColor);
    }
  }

  /**
   * Sets the text color of the popup views.
   */
  public void setPopupTextColor(int textColor)
  {
    // Stored for later attaches, applied to each attached popup, and also used for the paging
    // widget's text.
    popupTextColor = textColor;
    View view;
    PopupView popupView;
    for(int c = 0; c < gallery.getChildCount(); c++)
    {
      view = gallery.getChildAt(c);
      if(view != null && view instanceof PopupView)
      {
        popupView = (PopupView)view;
        popupView.applyTextColor(textColor);
      }
    }
    if (pagingWidget != null)
    {
      pagingWidget.setWidgetTextColor(textColor);
    }
  }
  
  /**
   * Sets the focus selection colors of the popup views.
   */
  public void setPopupSelectorColors(int focusStrokeColor, int focusFillColor, 
      int pressedStrokeColor, int pressedFillColor)
  {
    // These colors are not stored, so they reach only popups already in the gallery; a popup added
    // later keeps its own scheme.
    View view;
    PopupView popupView;
    for(int c = 0; c < gallery.getChildCount(); c++)
    {
      view = gallery.getChildAt(c);
      if(view != null && view instanceof PopupView)
      {
        popupView = (PopupView)view;
        popupView.setColorScheme(focusStrokeColor, focusFillColor, pressedStrokeColor, pressedFillColor);
      }
    }
  }
  
  /**
   * Returns null for null or empty text, or when BitmapFactory cannot decode the bytes;
   * Base64.decode throws IllegalArgumentException on malformed text.
   */
  private static Drawable decodeBitmapDrawable(String imageDataBase64)
  {
    if(imageDataBase64 == null || "".equals(imageDataBase64))
      return null;
    Drawable retDrawable = null;
    
    BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
    // inPurgeable lets the system reclaim the bitmap's pixel memory and decode it again when
    // needed.
    decodingOptions.inPurgeable = true;

    byte[] imageData;
    Bitmap decodedBitmap;
    if ((imageData = Base64.decode(imageDataBase64, Base64.DEFAULT)) != null)
    {
      decodedBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, decodingOptions);
      if (decodedBitmap != null)
      {
        retDrawable = new BitmapDrawable(decodedBitmap);

      }
        
    }
    
    return retDrawable;
    
  }
  
  /**
   * Deletes each entry directly inside cacheDir whose last change is more than 24 hours old
   * (86400000 ms = 24 × 60 × 60 × 1000). Runs on the background executor from the constructor;
   * contents of subfolders are not visited, and each delete result is ignored.
   */
  final void deleteOldCacheFiles()
  {
    if(cacheDir == null || !cacheDir.exists())
      return;
    // listFiles returns null when the path is not a directory or on an I/O error.
    File[] cachedFiles = cacheDir.listFiles();
    if(cachedFiles == null)
      return;
    Calendar targetCal = Calendar.getInstance();
    targetCal.setTimeInMillis(System.currentTimeMillis() - 86400000);
    long lastModified = 0;
    Calendar fileCal = Calendar.getInstance();
    for(File file : cachedFiles)
    {
      lastModified = file.lastModified();
      // File.lastModified returns 0 when the file is gone or its time cannot be read, so such
      // entries are kept.
      if(lastModified != 0)
      {
        fileCal.setTimeInMillis(lastModified);
        // Only strictly older times are deleted; e.g. at 12:00 a file modified at 11:00 the day
        // before goes, and one modified at 13:00 the day before stays.
        if(fileCal.before(targetCal))
          file.delete();
      }
    }
  }
  
  /**
   * Refreshes the selected popup's title; a popup must be selected.
   */
  private void saveCurrentPopup(){
    getSelectedPopup().refreshTitle();
  }
  
  /**
   * Names the four editing buttons that the two methods below can enable or show; the edit button
   * is not among them.
   */
  public static enum PopupEditButton
  {
    SAVE, DELETE, GEOMETRY, CANCEL
  }
  
  public void setPopupEditButtonEnabled(
      PopupEditButton button, boolean enabled)
  {
    // A null button makes the switch throw NullPointerException. Enabling or disabling does not
    // change visibility.
    switch (button)
    {
    case SAVE:
      saveButton.setEnabled(enabled);
      break;
    case DELETE:
      deleteButton.setEnabled(enabled);
      break;
    case GEOMETRY:
      geometryButton.setEnabled(enabled);
      break;
    case CANCEL:
      cancelButton.setEnabled(enabled);
      break;
    }
  }

  public void setPopupEditButtonVisibility(
      PopupEditButton button, int visibility)
  {
    // Takes a View visibility constant such as VISIBLE or GONE; a later setEditingMode or
    // setEditButtonsVisible call sets all four buttons again and overrides it.
    switch (button)
    {
    case SAVE:
      saveButton.setVisibility(visibility);
      break;
    case DELETE:
      deleteButton.setVisibility(visibility);
      break;
    case GEOMETRY:
      geometryButton.setVisibility(visibility);
      break;
    case CANCEL:
      cancelButton.setVisibility(visibility);
      break;
    }
  }
  
  /**
   * Each constant's name doubles as the string resource name loadStrings looks up, so renaming a
   * constant changes which resource can override it.
   */
  enum PopupString
  {
    ags_data_for_pie_chart_is_invalid,
    ags_media,
    ags_no_url_provided,
    ags_attachments,
    ags_retrieving_attachments,
    ags_out_of_memory_when_retrieving_medium,
    ags_cannot_load_image,
    ags_cannot_load_image_due_to_an_invalid_url,
    ags_cannot_load_image_due_to_low_memory,
    ags_add_attachment,
    ags_size,
    ags_kilobyte_abbreviation,
    ags_megabyte_abbreviation,
    ags_type,
    ags_filetype_image,
    ags_filetype_word,
    ags_filetype_text, 
    ags_filetype_pdf,
    ags_filetype_video,
    ags_filetype_other,
    ags_attachment_does_not_exist_on_disk,
    ags_attachment_could_not_be_read_from_disk,
    ags_error,
    ags_view_pdf,
    ags_view_text,
    ags_view_video,
    ags_view_word,
    ags_view_other,
    ags_could_not_write_file_to_sd_card,
    ags_delete,
    ags_open,
    ags_download,
    ags_no_application_available_to_view_this_file_type,
    ags_cannot_exceed_maximum_date,
    ags_cannot_exceed_minimum_date,
  }
  
  /**
   * Returns the default text or an application override; every constant gets a default in the
   * static block below, so a lookup yields null only for a null key.
   */
  static String getString(PopupString key)
  {
    if (popupStrings == null)
      return null;
    return popupStrings.get(key);
  }
  
  /**
   * One table shared by all containers; each constructor's loadStrings call writes overrides into
   * it, and they stay for the life of the class.
   */
  private static final Map<PopupString, String> popupStrings = new HashMap<PopupString, String>();
  static
  {
    // Default values; loadStrings replaces them with the application's string resources.
    popupStrings.put(PopupString.ags_data_for_pie_chart_is_invalid, "Data for pie chart is invalid.");
    popupStrings.put(PopupString.ags_media, "Media");
    popupStrings.put(PopupString.ags_no_url_provided, "No URL provided."); 
    popupStrings.put(PopupString.ags_attachments, "Attachments");
    popupStrings.put(PopupString.ags_retrieving_attachments, "Retrieving attachments...");
    popupStrings.put(PopupString.ags_out_of_memory_when_retrieving_medium, "Out of memory error when retrieving medium.");
    popupStrings.put(PopupString.ags_cannot_load_image, "Cannot load image.");
    popupStrings.put(PopupString.ags_cannot_load_image_due_to_an_invalid_url, "Cannot load image due to an invalid URL.");
    popupStrings.put(PopupString.ags_cannot_load_image_due_to_low_memory, "Cannot load image due to low memory.");
    popupStrings.put(PopupString.ags_add_attachment, "Add\nAttachment");
    popupStrings.put(PopupString.ags_size, "Size");
    popupStrings.put(PopupString.ags_kilobyte_abbreviation, "KB");
    popupStrings.put(PopupString.ags_megabyte_abbreviation, "MB");
    popupStrings.put(PopupString.ags_type, "Type");
    popupStrings.put(PopupString.ags_filetype_image, "Image");
    popupStrings.put(PopupString.ags_filetype_word, "Word");
    popupStrings.put(PopupString.ags_filetype_text, "Text");
    popupStrings.put(PopupString.ags_filetype_pdf, "PDF");
    popupStrings.put(PopupString.ags_filetype_video, "Video");
    popupStrings.put(PopupString.ags_filetype_other, "Other");
    popupStrings.put(PopupString.ags_attachment_does_not_exist_on_disk, "Attachment does not exist on disk.");
    popupStrings.put(PopupString.ags_attachment_could_not_be_read_from_disk, "Attachment could not be read from disk.");
    popupStrings.put(PopupString.ags_error, "Error");
    popupStrings.put(PopupString.ags_view_pdf, "View\nPDF");
    popupStrings.put(PopupString.ags_view_text, "View\nText");
    popupStrings.put(PopupString.ags_view_video, "View\nVideo");
    popupStrings.put(PopupString.ags_view_word, "View\nWord");
    popupStrings.put(PopupString.ags_view_other, "View\nOther");
    popupStrings.put(PopupString.ags_could_not_write_file_to_sd_card, "Could not write file to SD card.");
    popupStrings.put(PopupString.ags_delete, "Delete");
    popupStrings.put(PopupString.ags_open, "Open");
    popupStrings.put(PopupString.ags_download, "Download");
    popupStrings.put(PopupString.ags_no_application_available_to_view_this_file_type, "No application available to view this file type.");
    popupStrings.put(PopupString.ags_cannot_exceed_maximum_date, "Cannot exceed maximum date");
    popupStrings.put(PopupString.ags_cannot_exceed_minimum_date, "Cannot exceed minimum date");
  }
  
  /**
   * Walks every constant and looks up a string resource of the same name in the application's
   * package, e.g. an app string named ags_media replaces "Media". Keys without such a resource
   * keep the value they already hold.
   */
  private static void loadStrings(Context context)
  {
    // The application context gives the app's own resources and package name, whatever context was
    // passed in.
    Resources resources = context.getApplicationContext().getResources();
    String packageName = context.getApplicationContext().getPackageName();
    
    for (PopupString key : PopupString.values())
    {
      String keyName = key.toString();
      int resourceID;
      
      // Check if the string is on the apps strings.xml file using this containers context
      if ((resourceID = resources.getIdentifier(keyName, "string", packageName)) != 0)
      {
        // getIdentifier returns 0 when no such resource exists, so only ids that were found reach
        // here; a NotFoundException leaves value null and the entry unchanged.
        String value = null; 
        try
        {
          value = resources.getString(resourceID);
        } 
        catch (Resources.NotFoundException e)
        {
          // suppress exception   
        }
        if (value != null)
          popupStrings.put(key, value);
      }
    }
  }
}
