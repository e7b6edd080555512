/*
 * Hosts a collapsible compose box for sending a tweet, a reply or a direct message, with an
 * optional photo from the camera or a gallery. It is driven by its arguments Bundle:
 * openMessageBox merges caller settings into it and loadBoxArgs applies them to the views. Sending
 * either calls MessageBoxHelper directly or first builds a multipart entity on a background task
 * when a photo is attached. The box is locked while a send is in progress and unlocked again when
 * loadBoxArgs runs or onMessageFailed reopens it.
 */
package com.twotoasters.hoot2tweet.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.twotoasters.hoot2tweet.HootieApplication;
import com.twotoasters.hoot2tweet.R;
import com.twotoasters.hoot2tweet.customview.FontView;
import com.twotoasters.hoot2tweet.listeners.FragmentListener;
import com.twotoasters.hoot2tweet.utils.CustomAnimator;
import com.twotoasters.hoot2tweet.utils.ImageHelper;
import com.twotoasters.hoot2tweet.utils.IntentHelper;
import com.twotoasters.hoot2tweet.utils.KeyboardHelper;
import com.twotoasters.hoot2tweet.utils.MessageBoxHelper;
import com.twotoasters.hoot2tweet.utils.ThreadPoolAsyncTask;
import com.twotoasters.hoot2tweet.utils.ToastHelper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

public class MessageBoxFragment extends Fragment {

	static final String TAG = "MessageBoxFragment";

	/**
	 * Created lazily by getMessageBoxHelper, so read it through that getter rather than directly.
	 */
	private MessageBoxHelper helper;
	/**
	 * Cleared in onPause; getFragmentListener then casts whatever activity is attached at the next
	 * call, and throws ClassCastException if that activity does not implement FragmentListener.
	 */
	private FragmentListener fragmentListener;

	ImageButton send;
	EditText editTo;
	EditText editMessage;
	FontView charCount;
	RelativeLayout messageContainer;
	ImageButton attachment;
	/**
	 * Characters left, as last computed by setCharCount; sendMessage refuses to send while it is
	 * negative.
	 */
	int intCount;

	/**
	 * Full-size bitmap for the upload and a small thumbnail for the attach button; both are
	 * dropped together by releaseBitmaps.
	 */
	public Bitmap photo, thumb;

	private static final int CAMERA_INTENT = 101;
	private static final int GALLERY_INTENT = 102;

	CustomAnimator animator = HootieApplication.getInstance().getAnimator();
	private static final int DURATION_PER_DIP = 2;
	/**
	 * Target file handed to the camera; onActivityResult ignores a camera result once this has
	 * been cleared.
	 */
	private File photoFile;

	/**
	 * Set only by openMessageBox and closeMessageBox; loadBoxArgs expands the box when it is true.
	 */
	private static final String IS_OPEN = "isOpen";

	/**
	 * Keys callers may put in the arguments Bundle; loadBoxArgs and sendMessage read them back.
	 */
	public static final String SEND_TEXT = "sendText";
	public static final String MESSAGE_HINT = "messageHint";
	public static final String TO_VISIBILITY = "toVisibility";
	public static final String TO_TEXT = "toText";
	public static final String MESSAGE_TEXT = "messageText";
	public static final String IS_MESSAGE_TO_LOCKED = "isMessageToLocked";
	public static final String IS_MESSAGE_TO_FOCUSED = "isMessageToFocused";
	public static final String IS_MESSAGE_TEXT_FOCUSED = "isMessageTextFocused";
	public static final String REPLY_ID = "replyId";
	public static final String IS_DIRECT_MESSAGE = "isDirectMessage";
	public static final String HIDE_IMAGE_BUTTON = "hideImageButton";

	/**
	 * True from a send until unlockMessageBox; openMessageBox refuses to open the box while it is
	 * set.
	 */
	boolean locked;

	public MessageBoxHelper getMessageBoxHelper() {
		if (helper == null) {
			helper = new MessageBoxHelper(this);
		}
		return helper;
	}

	public FragmentListener getFragmentListener() {
		if (fragmentListener == null) {
			fragmentListener = (FragmentListener) getActivity();
		}
		return fragmentListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Retaining the instance keeps photo and thumb alive across configuration changes, and
		// setupMessaging then restores the thumbnail onto the new button.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_message_box, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The views only exist after onCreateView, so they are looked up here, before any argument
		// is applied to them.
		setupMessaging(getView());

		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Does nothing until both arguments and a view exist. Missing strings become empty text, and a
	 * missing visibility defaults to VISIBLE.
	 */
	private void loadBoxArgs() {
		if (getArguments() != null && getView() != null) {
			Bundle buns = getArguments();
			editTo.setVisibility(buns.getInt(TO_VISIBILITY, View.VISIBLE));
			editTo.setText(buns.getString(TO_TEXT) != null ? buns.getString(TO_TEXT) : "");
			editMessage.setHint(buns.getString(MESSAGE_HINT) != null ? buns.getString(MESSAGE_HINT) : "");
			editMessage.setText(buns.getString(MESSAGE_TEXT));
			attachment.setVisibility(buns.getBoolean(HIDE_IMAGE_BUTTON) ? View.GONE : View.VISIBLE);
			// Applying arguments always clears the lock, so a box reopened by openMessageBox can
			// be edited again.
			unlockMessageBox();
			editTo.setEnabled(!getArguments().getBoolean(IS_MESSAGE_TO_LOCKED));
			if (getArguments().getBoolean(IS_OPEN)) {
				animator.expand(messageContainer, DURATION_PER_DIP);
				// Focus goes to the recipient field when it is shown, otherwise to the message
				// field.
				if (editTo.getVisibility() == View.VISIBLE)
					editTo.requestFocus();
				else
					editMessage.requestFocus();
				KeyboardHelper.openKeyboard(getActivity());
			}
		}
	}

	private void setupMessaging(View v) {
		send = (ImageButton) v.findViewById(R.id.image_button_message_send);
		messageContainer = (RelativeLayout) v.findViewById(R.id.relative_layout_message);
		editTo = (EditText) v.findViewById(R.id.edittext_message_to);
		editMessage = (EditText) v.findViewById(R.id.edittext_message);
		charCount = (FontView) v.findViewById(R.id.text_view_message_characters_left);
		attachment = (ImageButton) v.findViewById(R.id.image_button_attach);
		if (thumb != null)
			attachment.setImageBitmap(thumb);

		// The counter starts at 140 before any watcher is attached, so it shows correctly before
		// the first keystroke.
		setCharCount(140);

		// Collapsed first; loadBoxArgs expands it again only if the arguments mark the box as
		// open.
		messageContainer.setVisibility(View.GONE);
		loadBoxArgs();

		attachment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageAttachDialog().show();
			}
		});

		editMessage.addTextChangedListener(counter);

		editMessage.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendMessage();
					handled = true;
				}
				return handled;
			}
		});

		editTo.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					editMessage.requestFocus();
					handled = true;
				}
				return handled;
			}
		});

		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});
	}

	/**
	 * Recomputes the remaining count after every edit, using 117 as the limit while a photo is
	 * attached and 140 otherwise.
	 */
	TextWatcher counter = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (editMessage.getText() != null && photo != null)
				setCharCount(117);
			else
				setCharCount(140);
		}
	};

	/**
	 * Subtracts the text length from the limit, for example 140 minus 150 typed characters gives
	 * -10, which blocks sending. With no text the full limit is shown and intCount is left
	 * unchanged.
	 */
	private void setCharCount(int total) {
		if (editMessage.getText() != null) {
			intCount = total - editMessage.getText().toString().length();
			charCount.setText(getString(R.string.message_character_count, intCount));
		} else {
			charCount.setText(getResources().getString(R.string.message_character_count, total));
		}
	}

	private AlertDialog.Builder imageAttachDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(getActivity().getResources().getString(R.string.image_dialog_title));
		// The item array differs by whether a photo is set; position 0 opens the camera, 1 opens
		// the gallery and 2 drops the photo and restores the 140 limit.
		dialog.setItems(photo != null ? getActivity().getResources().getStringArray(R.array.Image_Attach_with_cancel) : getActivity().getResources().getStringArray(R.array.Image_Attach), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				switch (position) {
				case 0:
					takePhoto();
					break;
				case 1:
					choosePhoto();
					break;
				case 2:
					releaseBitmaps();
					setCharCount(140);
					break;
				default:
					break;
				}
				KeyboardHelper.closeKeyboard(getActivity(), getView());
			}
		});
		return dialog;
	}

	private void takePhoto() {
		if (IntentHelper.isIntentAvailable(getActivity(), MediaStore.ACTION_IMAGE_CAPTURE)) {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			try {
				// The capture goes to a file created here and passed as EXTRA_OUTPUT, so the
				// result is read from photoFile rather than from the returned intent. Failure to
				// create the file shows the no-sdcard toast.
				photoFile = ImageHelper.createImageFile(getActivity());
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				startActivityForResult(takePictureIntent, CAMERA_INTENT);
			} catch (IOException e) {
				ToastHelper.postToast(R.string.image_helper_no_sdcard);
			}
		} else {
			ToastHelper.postToast(R.string.image_helper_no_camera);
		}
	}

	private void choosePhoto() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Opens the chooser only if some activity resolves the GET_CONTENT intent; otherwise it
		// shows a toast.
		if (IntentHelper.resolveIntent(intent)) {
			startActivityForResult(Intent.createChooser(intent, "Choose Photo"), GALLERY_INTENT);
		} else {
			ToastHelper.postToast(R.string.image_helper_no_gallery);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case CAMERA_INTENT:
			if (photoFile != null)
				onTakePhotoComplete(resultCode, intent);
			break;
		case GALLERY_INTENT:
			onChoosePhotoComplete(resultCode, intent);
			break;
		default:
			super.onActivityResult(requestCode, resultCode, intent);
			break;
		}
	}

	private void onTakePhotoComplete(int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK) {
			setPhoto(photoFile.getPath());
		} else {
			ToastHelper.postToast(R.string.image_helper_file_not_found);
		}
	}

	private void onChoosePhotoComplete(int resultCode, Intent intent) {
		// A cancelled gallery pick is ignored silently, unlike a cancelled camera shot, which
		// shows a toast.
		if (resultCode == Activity.RESULT_OK) {
			if (intent != null && intent.getData() != null) {
				Uri uri = intent.getData();
				setPhoto(ImageHelper.getPath(uri, getActivity()));
			} else {
				ToastHelper.postToast(R.string.image_helper_file_not_found);
			}
		}
	}

	private void setPhoto(String imagePath) {

		// A null path leaves any earlier photo in place and toasts.
		if (imagePath != null)
			photo = ImageHelper.decodeBitmapFromFile(imagePath, getActivity(), ImageHelper.getMaxImageSizeForMemClass());

		if (imagePath != null && photo != null) {
			thumb = ImageHelper.decodeBitmapFromFile(imagePath, getActivity(), 48);
			attachment.setImageBitmap(thumb);
			// An attached photo lowers the limit to 117.
			setCharCount(117);
		} else {
			ToastHelper.postToast(R.string.image_helper_file_not_found);
		}
	}

	/**
	 * Resets the button icon and clears all photo state, so sendMessage falls back to a text-only
	 * tweet.
	 */
	public void releaseBitmaps() {
		Log.i(TAG, "Removing bitmaps");
		photoFile = null;
		attachment.setImageResource(R.drawable.ic_mbox_attach_image);
		photo = null;
		thumb = null;
	}

	public class AsyncEntityBuilder extends ThreadPoolAsyncTask<String, Void, MultipartEntity> {

		@Override
		protected MultipartEntity doInBackground(String... params) {
			// params[0] = message text
			// params[1] = replyId

			String tweet, replyId = null;

			if (params.length == 2) {
				tweet = params[0];
				replyId = params[1];
			} else if (params.length == 1) {
				tweet = params[0];
			} else
				return null;

			// The status, the photo as media[] and the optional in_reply_to_status_id are sent as
			// UTF-8 multipart parts. sendMessage always passes two params, and a null reply id
			// simply leaves its part out.
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));

			if (photo != null) {
				byte[] photoByteArr = ImageHelper.getImageBytes(photo);

				try {
					entity.addPart("status", new StringBody(tweet, Charset.forName("UTF-8")));
					entity.addPart("media[]", new ByteArrayBody(photoByteArr, "imageToTweet.jpg"));
					if (replyId != null)
						entity.addPart("in_reply_to_status_id", new StringBody(replyId, Charset.forName("UTF-8")));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					entity = null;
				}
			} else
				entity = null;

			return entity;
		}

		@Override
		protected void onPostExecute(MultipartEntity result) {
			if (result != null) {

				// The built entity is handed to MessageBoxHelper inside a Runnable posted through
				// runOnUiThread.
				getActivity().runOnUiThread(sendTweetWithMediaUsingRunnable(result));
			} else {
				ToastHelper.postToast(R.string.image_helper_file_not_found);
			}
			super.onPostExecute(result);
		}

		private Runnable sendTweetWithMediaUsingRunnable(final MultipartEntity result) {
			return new Runnable() {

				@Override
				public void run() {
					getMessageBoxHelper().sendTweetWithMedia(result);
				}
			};
		}
	}

	private void sendMessage() {
		if (intCount < 0) {
			ToastHelper.postToast(R.string.message_character_count_error);
		} else {
			// Direct messages ignore any attached photo and send only the recipient and text.
			if (getArguments().getBoolean(IS_DIRECT_MESSAGE)) {
				getMessageBoxHelper().sendDirectMessage(editTo.getText().toString(), editMessage.getText().toString());
			} else {
				// With a photo, the entity is built off the UI thread before MessageBoxHelper
				// receives it; without one the text and reply id go straight to sendTweet.
				if (photo != null || thumb != null) {
					AsyncEntityBuilder entityBuilder = new AsyncEntityBuilder();
					entityBuilder.execute(editMessage.getText().toString(), getArguments().getString(REPLY_ID));
				} else {
					getMessageBoxHelper().sendTweet(editMessage.getText().toString(), getArguments().getString(REPLY_ID));
				}
			}
			// Locked before collapsing, so openMessageBox refuses to reopen until onMessageFailed
			// or loadBoxArgs unlocks it.
			lockMessageBox();
			closeMessageBox();
			KeyboardHelper.closeKeyboard(getActivity(), getView());
		}
	}

	/**
	 * Unlocks and expands the box again with the text still in it, so the user can retry.
	 */
	public void onMessageFailed() {
		unlockMessageBox();
		getMessageBoxHelper().setActionbarToX();
		animator.expand(messageContainer, DURATION_PER_DIP);
	}

	/**
	 * Expects the fragment to already hold an arguments Bundle, since the new values are merged
	 * into it. Any earlier photo is dropped before the merged arguments are applied.
	 */
	public void openMessageBox(Bundle buns) {
		if (isLocked()) {
			ToastHelper.postToast(R.string.message_chill);
		} else {
			buns.putBoolean(IS_OPEN, true);
			getArguments().putAll(buns);
			getFragmentListener().onCancelModeRequest();
			releaseBitmaps();
			loadBoxArgs();
		}
	}

	public boolean isLocked() {
		return locked;
	}

	private void lockMessageBox() {
		locked = true;
		editTo.setClickable(false);
		editMessage.setClickable(false);
		send.setClickable(false);
		attachment.setClickable(false);
	}

	public void unlockMessageBox() {
		locked = false;
		editTo.setClickable(true);
		editMessage.setClickable(true);
		send.setClickable(true);
		attachment.setClickable(true);
	}

	public boolean isOpen() {
		// With no arguments the box counts as closed.
		return getArguments() != null && getArguments().getBoolean(IS_OPEN, false);
	}

	public void closeMessageBox() {
		// Clearing IS_OPEN in the arguments stops a later loadBoxArgs, such as one after view
		// recreation, from expanding the box again.
		getArguments().putBoolean(IS_OPEN, false);
		animator.collapse(messageContainer, DURATION_PER_DIP);
		getFragmentListener().onDismissCancelMode();
	}

	@Override
	public void onPause() {
		fragmentListener = null;

		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// Detaches the counter from the field; it is added once in setupMessaging.
		editMessage.removeTextChangedListener(counter);
		super.onDestroy();
	}
}
