package com.twotoasters.hoot2tweet.customview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.twotoasters.hoot2tweet.R;

/**
 * MultiButton is a button that allows the use of multiple textviews.
 * It also allows the use of different fonts for the different text.
 *
 */
public class MultiButton extends RelativeLayout {
	
	static final String TAG = "MultiButton";
	
	private RelativeLayout outerLayout;
	private RelativeLayout innerLayout;
	private FontView fontViewTop;
	private FontView fontViewBottom;
	public static final int LEFT = 1;
	public static final int RIGHT = 2;
	public static final int CENTER_HORIZONTAL = 3;
	
	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public MultiButton(Context context) {
		this(context, null, 0);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs	xml attributes defined in a layout to be associated with a MultiButton
	 */
	public MultiButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs	xml attributes defined in a layout to be associated with a MultiButton
	 * @param defStyle
	 */
	public MultiButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// With attachToRoot set to true, inflate returns the root passed in, so outerLayout is
		// this MultiButton itself.
		outerLayout = (RelativeLayout) ((LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.customview_multi_button, this, true);
		
		// Must run before setStyleables, because every setter it calls uses the views found here.
		setupViews();
		setStyleables(attrs, defStyle);
	}
	
	/**
	 * Sets the attribute values as defined in the xml layout
	 * 
	 * @param attrs	xml attributes defined in a layout to be associated with a MultiButton
	 * @param defStyle
	 */
	private void setStyleables(AttributeSet attrs, int defStyle) {
		TypedArray tArray = getContext().obtainStyledAttributes(attrs, R.styleable.MultiButton, defStyle, 0);     
		
		String textTop = tArray.getString(R.styleable.MultiButton_textTop);
		if (!isInEditMode() && textTop != null) {
			setTextTop(textTop);
		}
		
		String textBottom = tArray.getString(R.styleable.MultiButton_textBottom);
		if (!isInEditMode() && textBottom != null) {
			setTextBottom(textBottom);
		}
		
		String textFontTop = tArray.getString(R.styleable.MultiButton_textFontTop);
		if (!isInEditMode() && textFontTop !=null) {
			setTextFontTop(textFontTop);
		}
		
		String textFontBottom = tArray.getString(R.styleable.MultiButton_textFontBottom);
		if (!isInEditMode() && textFontBottom !=null) {
			setTextFontBottom(textFontBottom);
		}
		
		// With a default of 12, top size is applied only when above 12 and bottom size at 12 or
		// more. Otherwise the layout's own size stays.
		int textSizeTop = tArray.getInteger(R.styleable.MultiButton_textSizeTop, 12);
		if (!isInEditMode() && textSizeTop > 12) {
			setTextSizeTop(textSizeTop);
		}
		
		int textSizeBottom = tArray.getInteger(R.styleable.MultiButton_textSizeBottom, 12);
		if (!isInEditMode() && textSizeBottom >= 12) {
			setTextSizeBottom(textSizeBottom);
		}
		
		ColorStateList textColorStateTop = tArray.getColorStateList(R.styleable.MultiButton_textColorTop);
		if (!isInEditMode() && textColorStateTop != null) {
			setTextColorTop(textColorStateTop);
		} 
		
		ColorStateList textColorStateBottom = tArray.getColorStateList(R.styleable.MultiButton_textColorBottom);
		if (!isInEditMode() && textColorStateBottom != null) {
			setTextColorBottom(textColorStateBottom);
		} 
		
		// 0 means unset. Values 1 to 3 match LEFT, RIGHT and CENTER_HORIZONTAL.
		int outerGravity = tArray.getInteger(R.styleable.MultiButton_outerGravity, 0);
		if (!isInEditMode() && outerGravity > 0) {
			setOuterGravity(outerGravity);
		} 
		
		int innerGravityTop = tArray.getInteger(R.styleable.MultiButton_innerGravityTop, 0);
		if (!isInEditMode() && innerGravityTop > 0) {
			setInnerGravityTop(innerGravityTop);
		} 
		
		int innerGravityBottom = tArray.getInteger(R.styleable.MultiButton_innerGravityBottom, 0);
		if (!isInEditMode() && innerGravityBottom > 0) {
			setInnerGravityBottom(innerGravityBottom);
		} 
		
		
		tArray.recycle();
	}
	
	/**
	 * Finds the views defined in the XML
	 */
	private void setupViews(){
		fontViewTop = (FontView)findViewById(R.id.text_view_multi_button_top);
		fontViewBottom = (FontView)findViewById(R.id.text_view_multi_button_bottom);
		innerLayout = (RelativeLayout)findViewById(R.id.relative_layout_multi_inner);
	}
	
	/**
	 * Sets the top text in the button
	 * 
	 * @param text text to be placed in the button
	 */
	public void setTextTop(String text)  {
		fontViewTop.setText(text);
	}
	
	/**
	 * Sets the bottom text in the button
	 * 
	 * @param text text to be placed in the button
	 */
	public void setTextBottom(String text) {
	  fontViewBottom.setText(text);
	}
	
	/**
	 * Sets the top text font in the button
	 * 
	 * @param font path to local font asset
	 */
	public void setTextFontTop(String font)  {
		fontViewTop.setTextFont(font);
	}
	
	/**
	 * Sets the bottom text font in the button
	 * 
	 * @param font path to local font asset
	 */
	public void setTextFontBottom(String font) {
	  fontViewBottom.setTextFont(font);
	}
	
	/**
	 * Sets the color of the top text view
	 * 
	 * @param color	color resource
	 */
	public void setTextColorTop(int color){
		fontViewTop.setTextColor(color);
	}
	
	/**
	 * Sets the color of the top text view
	 * 
	 * @param color color state resource
	 */
	public void setTextColorTop(ColorStateList color){
		fontViewTop.setTextColor(color);
	}
	
	/**
	 * Sets the color of the bottom text view
	 * 
	 * @param color	color resource
	 */
	public void setTextColorBottom(int color){
	  fontViewBottom.setTextColor(color);
	}
	
	/**
	 * Sets the color of the bottom text view
	 * 
	 * @param color	color state resource
	 */
	public void setTextColorBottom(ColorStateList color){
	  fontViewBottom.setTextColor(color);
	}
	
	/**
	 * Sets the overall text gravity; Left, right, or center horizontal
	 * 
	 * @param gravity integer of the gravity definition
	 */
	public void setOuterGravity(int gravity){
		// Values other than LEFT, RIGHT and CENTER_HORIZONTAL change nothing.
		switch(gravity){
		case LEFT:
			outerLayout.setGravity(Gravity.LEFT);
			break;
		case RIGHT:
			outerLayout.setGravity(Gravity.RIGHT);
			break;
		case CENTER_HORIZONTAL:
			outerLayout.setGravity(Gravity.CENTER);
			break;
		}	
	}
	
	/**
	 * Sets the text size of the text view in scaled pixels (sp)
	 * 
	 * @param sizeInSp 	size in sp
	 */
	public void setTextSizeTop(int sizeInSp){
		setTextSize(fontViewTop, sizeInSp);
	}
	
	/**
	 * Sets the text size of the text view in scaled pixels (sp)
	 * 
	 * @param sizeInSp 	size in sp
	 */
	public void setTextSizeBottom(int sizeInSp){
		setTextSize(fontViewBottom, sizeInSp);
	}
	
	/**
	 * Sets the gravity of the text in the top text view.  Left, right, or center horizontal
	 * @param gravity 	setting for text - left, right, or center horizontal
	 */
	public void setInnerGravityTop(int gravity){
		setTextGravity(fontViewTop, gravity);
	}
	
	/**
	 * Sets the gravity of the text in the bottom text view.  Left, right, or center horizontal
	 * @param gravity	setting for text - left, right, or center horizontal
	 */
	public void setInnerGravityBottom(int gravity){
		setTextGravity(fontViewBottom, gravity);
	}
	
	/**
	 * Sets the gravity of the text in the text view.  Left, right, or center horizontal
	 * 
	 * @param view 		either the top or bottom text view
	 * @param gravity	setting for text - left, right, or center horizontal
	 */
	private void setTextGravity(FontView view, int gravity){
		// Assumes each FontView sits directly in a RelativeLayout from the inflated layout.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
		// addRule adds to the existing rules and nothing removes an earlier one, so repeated calls
		// with different values keep every rule set. Other values add no rule.
		switch(gravity){
		case LEFT:
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			break;
		case RIGHT:
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			break;
		case CENTER_HORIZONTAL:
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			break;
		}
		// Reassigning the params makes the new rule take effect in layout.
		view.setLayoutParams(params);
	}
	
	/**
	 * Sets the text size of the FontView in scaled pixels (sp)
	 * 
	 * @param v view to change the size of
	 * @param sizeInSp size in sp
	 */
	private void setTextSize(FontView v, int sizeInSp){
		// Size is in sp, so it follows the user's font scale setting.
		v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeInSp);
	}
}
