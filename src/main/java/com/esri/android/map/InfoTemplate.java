package com.esri.android.map;

import com.esri.core.map.Graphic;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * This class defines the title and content templates of a graphic.
 * </p>
 * <p>
 * The InfoTemplate allows parameterization of the string properties title and
 * content. These properties can have field names embedded in them, which are
 * replaced by corresponding attribute values from the graphic.
 * The syntax for wrapping a field name for substitution is:
 * <code>${FIELD_NAME}</code>
 * </p>
 * <p>
 * The title and content of the InfoTemplate can be set using the following
 * methods: <ul> <li>{@link #setTitleTemplate(String)}</li>
 * <li>{@link #setContentTemplate(String)}</li> </ul> </p>
 * <p>
 * Access each property of the template using these methods: <ul>
 * <li>{@link #getTitleTemplate()}</li> <li>{@link #getTitle(Graphic)}</li>
 * <li>{@link #getContentTemplate()}</li> <li>{@link #getContent(Graphic)}</li>
 * </ul>
 * </p>
 * <p>
 * <b>Example implementations:</b><br>
 * 
 * <pre>
 * 	<code>
	//define an InfoTemplate
	InfoTemplate infoTemplate = new InfoTemplate();
	infoTemplate.setTitleTemplate(&quot;${Name}&quot;);
	infoTemplate.setContentTemplate(&quot;Located in ${Location}&quot;);
	</code>
 * </pre>
 * </p>
 */
public class InfoTemplate implements Serializable {

	private static final long serialVersionUID = 1L;;

	private String titleTemplate;

	private String contentTemplate;

	/**
	 * Shared formatters, fixed to the default locale at class load time.
	 */
	private static final NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());

	private static final DateFormat dateFormat = DateFormat.getDateInstance();

	/**
	 * Creates empty InfoTemplate.
	 */
	public InfoTemplate() {
	}

	/**
	 * Creates InfoTemplate with given title and content.
	 */
	public InfoTemplate(String title, String content) {
		this.titleTemplate = title;
		this.contentTemplate = content;
	}

	/**
	 * Returns the title template, with the "${}" field names unreplaced.
	 * 
	 * @return attribute based title template
	 */
	public String getTitleTemplate() {
		return titleTemplate;
	}

	/**
	 * Sets the title using a title template
	 * <p>
	 * The expected general syntax of a title template is:
	 * <code>${fieldname1} ${fieldname2}..</code>
	 * </p>
	 * The field name between "${" and "}" will be replaced when the title is
	 * read with {@link #getTitle(Graphic)}.
	 * 
	 * @param title
	 *            to be set
	 */
	public void setTitleTemplate(String title) {
		this.titleTemplate = title;
	}

	/**
	 * Returns the content template, with the "${}" field names unreplaced.
	 * 
	 * @return content of the template
	 */
	public String getContentTemplate() {
		return contentTemplate;
	}

	/**
	 * Gets the content of InfoTemplate and replaces the field names in it with
	 * values from the graphic.
	 * 
	 * @param graphic
	 *            from which attribute values are used to replace embedded
	 *            fieldname
	 * @return content with attribute values
	 */
	public String getContent(Graphic graphic) {
		String str = this.contentTemplate;

		if (str != null) {
			// Matches "${", then any characters except "}", then "}". For example, in "Located in
			// ${Location}" the field name is "Location".
			final String VAR_FIELD_NAME_PATTERN = "\\$\\{[^\\}]*\\}";
			Pattern pattern = Pattern.compile(VAR_FIELD_NAME_PATTERN);
			Matcher matcher = pattern.matcher(str);

			// With a null graphic or no attributes, the template is returned unchanged with its
			// placeholders left in.
			if (graphic != null && !graphic.getAttributes().isEmpty()) {
				while (matcher.find()) {
					// substring(2, ...) drops the leading "${" and stops before the "}".
					String fieldName = matcher.group().substring(2,
							(matcher.group().indexOf("}")));
					Object fieldValue = graphic.getAttributeValue(fieldName);

					// Every occurrence of this placeholder is replaced at once. The matcher keeps
					// scanning the original template, so a repeated placeholder is found again and
					// produces the same replacement.
					pattern = Pattern.compile(String.format("\\$\\{%1$s\\}", Pattern.quote(fieldName)));

					// A missing attribute becomes an empty string. quoteReplacement keeps "$" and
					// "\" in values literal.
					str = pattern.matcher(str).replaceAll((fieldValue == null ? "" : Matcher.quoteReplacement(formatAttributeValue(fieldValue))));
				}
			}
		}

		return str;
	}

	/**
	 * Numbers get default-locale grouping, for example 1234567 becomes "1,234,567" in a US locale.
	 * Integer and Float are widened first. Dates use the default date style, and every other type
	 * uses toString.
	 */
	private static String formatAttributeValue(Object attributeValue) {
		if (attributeValue instanceof Double){
			return numberFormat.format(((Double) attributeValue).doubleValue());
		}else if (attributeValue instanceof Long){
			return numberFormat.format(((Long) attributeValue).longValue());
		}else if (attributeValue instanceof Integer){
			return numberFormat.format(((Integer)attributeValue).longValue());
		}else if (attributeValue instanceof Float){
			return numberFormat.format(((Float)attributeValue).doubleValue());
		}else if (attributeValue instanceof Date){
			return dateFormat.format(attributeValue);
		}else{
			return attributeValue.toString();
		}
	}

	/**
	 * Gets the title using a title template and fills in all field names with
	 * values from the graphic.
	 * <p>
	 * The expected general syntax of the title template is:
	 * <code>${fieldname1} ${fieldname2}..</code>
	 * </p>
	 * The field name between "${" and "}" will be replaced when the title is
	 * output.
	 * 
	 * @param graphic
	 *            from which attribute values are used to replace embedded
	 *            fieldname
	 * @return title with attribute values
	 */
	public String getTitle(Graphic graphic) {
		// Same substitution rules as getContent, applied to the title template.
		String str = this.titleTemplate;

		if (str != null) {
			final String VAR_FIELD_NAME_PATTERN = "\\$\\{[^\\}]*\\}";
			Pattern pattern = Pattern.compile(VAR_FIELD_NAME_PATTERN);
			Matcher matcher = pattern.matcher(str);

			if (graphic != null && !graphic.getAttributes().isEmpty()) {
				while (matcher.find()) {
					String fieldName = matcher.group().substring(2,
							(matcher.group().indexOf("}")));
					Object fieldValue = graphic.getAttributeValue(fieldName);

					pattern = Pattern.compile(String.format("\\$\\{%1$s\\}", Pattern.quote(fieldName)));
					str = pattern.matcher(str).replaceAll((fieldValue == null ? "" : Matcher.quoteReplacement(formatAttributeValue(fieldValue))));
				}
			}
		}

		return str;
	}

	/**
	 * Sets the content template of InfoTemplate.
	 * <p>
	 * The field name between "${" and "}" is replaced by its respective
	 * attribute value when the property
	 * {@link #getContent(Graphic graphic)} is called.
	 * </p>
	 * 
	 * @param content
	 *            template
	 */
	public void setContentTemplate(String content) {
		this.contentTemplate = content;
	}

}
