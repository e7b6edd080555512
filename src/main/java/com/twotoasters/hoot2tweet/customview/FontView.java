package com.twotoasters.hoot2tweet.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.twotoasters.hoot2tweet.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a TextView to allow control of the typeface displayed
 *
 */
public class FontView extends TextView {

	static final String TAG = "FontView"; 
	/**
	 * Shared by every FontView, so each asset path is loaded once per process and then reused; the
	 * key is the exact path string.
	 */
	static Map<String, Typeface> typefaceMap = new HashMap<String, Typeface>();

	/**
	 * Constructor
	 * 
	 * @param context	
	 */
	public FontView(Context context) {
		this(context, null);
	}

	/**
	 * Constructor
	 * 
	 * @param context	
	 * @param attrs	xml attributes defined in a layout to be associated with a FontView
	 */
	public FontView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Constructor
	 * 
	 * @param context	
	 * @param attrs	xml attributes defined in a layout to be associated with a FontView
	 * @param defStyle
	 */
	public FontView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setStyleables(attrs, defStyle);
	}
	
	/**
	 * Sets the attribute values as defined in the xml layout
	 * 
	 * @param attrs	xml attributes defined in a layout to be associated with a FontView
	 * @param defStyle
	 */
	private void setStyleables(AttributeSet attrs, int defStyle) {
		TypedArray tArray = getContext().obtainStyledAttributes(attrs, R.styleable.FontView, defStyle, 0);          

		String textFont = tArray.getString(R.styleable.FontView_textFont);
		// The font is not applied in edit mode, so layout previews never load the asset.
		if (!isInEditMode() && textFont!=null) {
			setTextFont(textFont);
		}
		
		// The TypedArray must not be read after recycle.
		tArray.recycle();
	}

	/**
	 * Sets the typeface used to show text
	 * 
	 * @param path	full path to the asset storing the font
	 * @return true if the path provided returned a valid typeface
	 */
	public boolean setTextFont(String path) {
		Typeface typeface = getTypeface(path);
		if (typeface != null) {
			setTypeface(typeface);
		}
		// Callers get false when no typeface was resolved; the current typeface is then left as
		// is.
		return typeface != null;
	}
	
	/**
	 * Retrieves a put in a map typeface
	 * 
	 * @param path	full path to the asset storing the font
	 * @return typeface representation of a font asset
	 */
	private Typeface getTypeface(String path) {      
		// Cache lookup first; only a miss reads the asset and stores the result under the same
		// path.
		Typeface typeface = typefaceMap.get(path);
		if(typeface == null) {
			typeface = Typeface.createFromAsset(getContext().getAssets(), path);
			typefaceMap.put(path, typeface);
		}
		return typeface;
	}
}
