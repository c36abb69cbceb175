/*
 * Holds the settings of the current krapi rule, which decide the pods, input fields and request
 * behaviour used by the other krapi classes. The constructor fills defaults from resources.
 * setRule then overwrites whichever settings the chosen rule's XML resource names, and callers
 * read the results through the getters afterwards. A short name exists only once a rule has set
 * it.
 */
package self.milara.krapi;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class KrApiConf {

	private Context act;
	private String base_pod;
	private boolean choicer;
	private boolean redirector;
	private String[] avail_pods;
	private String[] fields;
	private String example_field;
	private String short_name;
	private boolean use_blurred;
	private static String BASE_POD_TAG = "base_pod";
	private static String CHOICER_TAG = "choicer";
	private static String REDIRECTOR_TAG = "redirector";
	private static String AVAIL_PODS_TAG = "avail_pods";
	private static String FIELDS_TAG = "fields";
	private static String EXAMPLE_FIELD_TAG = "example_field";
	private static String SHORT_NAME_TAG = "short_name";
	private static String USE_BLURRED_TAG = "use_blurred";

	public KrApiConf(Context act) {

		use_blurred = true;

		this.act = act;

		base_pod = act.getString(R.string.krapi_base_pod);

		choicer = act.getResources().getBoolean(R.bool.krapi_choicer);

		redirector = act.getResources().getBoolean(R.bool.krapi_redirector);

		use_blurred = true;

		avail_pods = act.getResources().getStringArray(
				R.array.krapi_avail_pods);

		fields = this.act.getResources().getStringArray(R.array.krapi_fields);

		example_field = this.act.getString(R.string.example_field);
	}

	/**
	 * Copying shares the same pod and field arrays as the source object rather than new ones.
	 */
	public KrApiConf(KrApiConf krApiConf) {
		this.act = krApiConf.act;
		this.base_pod = krApiConf.base_pod;
		this.choicer = krApiConf.choicer;
		this.redirector = krApiConf.redirector;
		this.avail_pods = krApiConf.avail_pods;
		this.fields = krApiConf.fields;
		this.example_field = krApiConf.example_field;
		this.short_name = krApiConf.short_name;
		this.use_blurred = krApiConf.use_blurred;
	}

	public void setDefaultRule() {
		// Reloads the settings from the rule named by the base pod resource.
		setRule(act.getString(R.string.krapi_base_pod));
	}

	public void setRule(String rule) {
		// The resource is found by name, e.g. the rule "funcgraphs.xy" looks up the xml resource
		// krapi_funcgraphs_xy.
		int xmlId = act.getResources().getIdentifier(
				"krapi_" + rule.replace(".", "_"), "xml", act.getPackageName());
		XmlResourceParser xml = act.getResources().getXml(xmlId);

		int eventType = 0;
		try {
			eventType = xml.getEventType();
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		}

		// currentTag remembers the last opened element, so the text event that follows it is
		// stored into that setting.
		String currentTag = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			try {
				xml.next();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				break;
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
			try {
				eventType = xml.getEventType();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				break;
			}
			if (eventType == XmlPullParser.START_TAG) {
				currentTag = xml.getName();
			}
			// Events without text, such as start and end tags, give null and are skipped. List
			// values are split on commas without trimming, so "a, b" yields "a" and " b".
			String value = xml.getText();
			if (value == null)
				continue;
			else if (currentTag.equals(BASE_POD_TAG))
				this.setBasePod(value);
			else if (currentTag.equals(CHOICER_TAG))
				this.choicer = Boolean.parseBoolean(value);
			else if (currentTag.equals(REDIRECTOR_TAG))
				this.redirector = Boolean.parseBoolean(value);
			else if (currentTag.equals(AVAIL_PODS_TAG))
				this.setAvailPods(value.split(","));
			else if (currentTag.equals(FIELDS_TAG))
				this.fields = value.split(",");
			else if (currentTag.equals(EXAMPLE_FIELD_TAG))
				this.example_field = value;
			else if (currentTag.equals(SHORT_NAME_TAG))
				this.short_name = value;
			else if (currentTag.equals(USE_BLURRED_TAG))
				this.setUseBlurred(Boolean.parseBoolean(value));
		}
		xml.close();
	}

	public void setAvailPods(String[] avail_pods) {
		this.avail_pods = avail_pods;
	}

	public void setBasePod(String base_pod) {
		this.base_pod = base_pod;
	}

	/**
	 * Blurred mode can be switched off but not back on. From true, either value is stored, while
	 * from false a true is ignored, so the sequence true, false, true leaves it false.
	 */
	public void setUseBlurred(boolean use_blurred) {
		Log.i("conf UseBlurred", String.valueOf(this.use_blurred));
		if (this.use_blurred || use_blurred == false) {
			Log.i("set UseBlurred", String.valueOf(use_blurred));
			this.use_blurred = use_blurred;
		}
	}

	public String getBasePod() {
		return base_pod;
	}

	public boolean withChoicer() {
		return choicer;
	}

	public boolean withRedirector() {
		return redirector;
	}

	public String[] getAvailPods() {
		return avail_pods;
	}

	public String[] getFields() {
		return fields;
	}

	public String getExampleField() {
		return example_field;
	}
	
	public String getShortName() {
		return short_name;
	}
	
	public boolean withBlurred() {
		return use_blurred;
	}
}
