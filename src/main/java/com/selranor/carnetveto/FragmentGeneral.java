/*
 * Edits the general record of one animal. onCreateView fills the form from the Animal at the
 * position passed in the arguments, and wires up the date pickers, avatar capture and crop,
 * barcode scanning and printing. saveAll copies every field back onto that same Animal on pause,
 * on stop and before printing. The two dates live in static millisecond fields, where 0 means
 * unset, so the static picker dialogs can read them. Photos pass through one temp file: the camera
 * (request 17) or the gallery (18) fills it, and after the crop activity (19) it is decoded and
 * stored as the avatar.
 */
package com.selranor.carnetveto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

/**
 * Implements OnDateSetListener so that BirthdayPicker can forward the chosen date to this
 * fragment's onDateSet.
 */
public class FragmentGeneral extends CarnetVetoFragment implements OnDateSetListener {
	/**
	 * Index into Animals, read from the "position" argument and 0 when absent; the same value is
	 * passed on to PrintAnimal.
	 */
	private int _position;
	/**
	 * Holds the latest dialog built by changeAvatar(); every button in it dismisses the dialog
	 * through this field.
	 */
	private AlertDialog changeAvatar;
	/**
	 * Shared by the camera output, the gallery copy and the crop input, so only one photo can be
	 * in progress at a time.
	 */
	public File mFileTemp;

	private TextView namereadonly;
	private EditText race;
	/**
	 * Static so the static BirthdayPicker can read it; 0 means no birthday, and saveAll copies it
	 * back to the animal.
	 */
	static private long lBirthday;
	private TextView birthday;
	private EditText signesparticuliers;
	private CheckBox sterilized;
	/**
	 * Static for the same reason, for SterilizationDatePicker; it keeps its value when the
	 * checkbox is unchecked.
	 */
	static private long lDateSterilization;
	private TextView dateSterilization;
	/**
	 * Made INVISIBLE rather than GONE when not sterilized, so it keeps its space in the layout.
	 */
	private View dateSterilizationEdit;
	private ImageView photo;
	private TextView barcode;
	private ImageView barcodeImage;
	private EditText pedigree;
	private EditText robe;
	private EditText tatouage;
	private EditText allergies;
	private EditText nickname;
	private RadioGroup sex;
	private Spinner spinnerEspece;
	private TextView especeAutre;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		_global = inflater.inflate(R.layout.general, container, false);

		// Uses external storage when it is mounted, otherwise the app's private files directory.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mFileTemp = new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg");
		} else {
			mFileTemp = new File(getActivity().getFilesDir(), "temp_photo.jpg");
		}

		if (getArguments() != null) {
			if (getArguments().containsKey("position")) {
				_position = getArguments().getInt("position");
			}
		}

		namereadonly = (TextView) _global.findViewById(R.id.general_namereadonly);
		race = (EditText) _global.findViewById(R.id.general_race);
		birthday = (TextView) _global.findViewById(R.id.general_birthday);
		signesparticuliers = (EditText) _global.findViewById(R.id.general_signesparticuliers);
		sterilized = (CheckBox) _global.findViewById(R.id.general_sterilized);
		photo = (ImageView) _global.findViewById(R.id.general_photo);
		robe = (EditText) _global.findViewById(R.id.general_robe);
		barcode = (TextView) _global.findViewById(R.id.general_barcode);
		barcodeImage = (ImageView) _global.findViewById(R.id.general_barcodeimage);
		allergies = (EditText) _global.findViewById(R.id.general_allergies);
		sex = (RadioGroup) _global.findViewById(R.id.general_sex);
		dateSterilization = (TextView) _global.findViewById(R.id.general_datesterilization);
		spinnerEspece = (Spinner) _global.findViewById(R.id.general_racespinner);
		especeAutre = (TextView) _global.findViewById(R.id.general_especeautre);
		dateSterilizationEdit = _global.findViewById(R.id.general_datesterilization_edit);
		pedigree = (EditText) _global.findViewById(R.id.general_pedigree);
		tatouage = (EditText) _global.findViewById(R.id.general_tatouage);
		nickname = (EditText) _global.findViewById(R.id.general_nickname);

		// Every later step of this method reads from this object, starting with its name.
		final Animal animal = Animals.getInstance(getActivity()).getItem(_position);
		namereadonly.setText(animal.name);

		if (animal.nickname != null)
			nickname.setText(animal.nickname);
		if (animal.pedigree != null)
			pedigree.setText(animal.pedigree);
		if (animal.race != null)
			race.setText(animal.race);
		if (animal.robe != null)
			robe.setText(animal.robe);
		lBirthday = animal.birthday;
		// A stored 0 shows an empty field; any other value is shown in the long localized format
		// of df.
		if (lBirthday == 0) {
			birthday.setText("");
		} else {
			birthday.setText(df.format(new Date(lBirthday)));
		}

		_global.findViewById(R.id.general_birthdayedit1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				editBirthday();
			}
		});
		_global.findViewById(R.id.general_birthdayedit2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				editBirthday();
			}
		});
		signesparticuliers.setText(animal.signes_particuliers);

		// Loaded before setChecked below, so the listener sees the stored date: a sterilized
		// animal with date 0 opens the picker as soon as the view is built.
		lDateSterilization = animal.dateSterilization;

		sterilized.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				// Checking with no date asks for one. Unchecking only hides the views and leaves
				// lDateSterilization untouched, so checking again brings the old date back without
				// asking.
				if (isChecked) {
					if (lDateSterilization == 0)
						changeDateSterilization();
					dateSterilization.setVisibility(View.VISIBLE);
					dateSterilizationEdit.setVisibility(View.VISIBLE);
				} else {
					dateSterilization.setVisibility(View.GONE);
					dateSterilizationEdit.setVisibility(View.INVISIBLE);
				}

			}
		});
		sterilized.setChecked(animal.sterilized);
		// Visibility is also set here because setChecked(false) on a box that is already unchecked
		// fires no change event.
		if (animal.sterilized) {
			dateSterilization.setVisibility(View.VISIBLE);
			dateSterilizationEdit.setVisibility(View.VISIBLE);
		} else {
			dateSterilization.setVisibility(View.GONE);
			dateSterilizationEdit.setVisibility(View.INVISIBLE);
		}

		// Left untouched when 0, so the layout's default text stays.
		if (animal.dateSterilization != 0)
			dateSterilization.setText(df.format(new Date(animal.dateSterilization)));

		dateSterilizationEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				changeDateSterilization();
			}
		});

		CacheAvatar.loadBitmap(getActivity(), animal.name, photo);

		photo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				changeAvatar();
			}
		});
		_global.findViewById(R.id.general_photo_edit).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				changeAvatar();
			}
		});

		// The chip number is shown both as text and as a CODE_128 image; an encoding failure is
		// only printed and leaves the image empty.
		if (animal.puce != null) {
			barcode.setText(animal.puce);
			try {
				Bitmap bitmap = encodeAsBitmap(animal.puce, BarcodeFormat.CODE_128);
				barcodeImage.setImageBitmap(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (animal.tatouage != null)
			tatouage.setText(animal.tatouage);

		// Both scan buttons start the same scan; its result comes back through onActivityResult.
		_global.findViewById(R.id.general_scan1).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				IntentIntegrator intentIntegrator = new IntentIntegrator(FragmentGeneral.this);
				intentIntegrator.initiateScan();
			}
		});
		_global.findViewById(R.id.general_scan2).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				IntentIntegrator intentIntegrator = new IntentIntegrator(FragmentGeneral.this);
				intentIntegrator.initiateScan();
			}
		});

		if (animal.allergies != null)
			allergies.setText(animal.allergies);

		// 0 leaves no button checked, 1 checks sex1, and any other nonzero value checks sex2.
		if (animal.sex != 0) {
			if (animal.sex == 1) {
				sex.check(R.id.general_sex1);
			} else {
				sex.check(R.id.general_sex2);
			}
		}

		// Hidden by default and shown only when the species index is listed in
		// Constants.ESPECE_AUTRE.
		especeAutre.setVisibility(View.GONE);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.type_animal, R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spinnerEspece.setAdapter(adapter);
		spinnerEspece.setSelection(animal.espece);

		spinnerEspece.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
				// Text typed while the field is visible is kept when it is hidden, and saveAll
				// still saves it.
				for (final int item : Constants.ESPECE_AUTRE) {
					if (pos == item) {
						especeAutre.setVisibility(View.VISIBLE);
						return;
					}
				}
				especeAutre.setVisibility(View.GONE);
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}
		});

		// Sets the first visibility straight from the stored species, without relying on the
		// listener.
		for (final int item : Constants.ESPECE_AUTRE) {
			if (item == animal.espece) {
				especeAutre.setVisibility(View.VISIBLE);
				break;
			}
		}

		if (animal.especeAutre != null)
			especeAutre.setText(animal.especeAutre);

		_global.findViewById(R.id.general_printscreen).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				printScreen();
			}
		});

		return _global;
	}

	/**
	 * Builds a dialog with camera, library, remove and cancel choices, and hides the camera choice
	 * when the device reports no camera feature.
	 */
	private void changeAvatar() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = getLayoutInflater(getArguments()).inflate(R.layout.change_avatar, null, false);
		builder.setView(view);
		builder.setCancelable(true);
		if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			view.findViewById(R.id.changeavatar_camera).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					changeAvatar.dismiss();
					Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes straight into mFileTemp, which is why the result for 17
					// can go to cropping without copying.
					intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFileTemp));
					startActivityForResult(intentCamera, 17);
				}
			});
		} else {
			view.findViewById(R.id.changeavatar_camera).setVisibility(View.GONE);
		}
		view.findViewById(R.id.changeavatar_library).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				changeAvatar.dismiss();
				Intent intentImage = new Intent(Intent.ACTION_GET_CONTENT);
				intentImage.setType("image/*");
				startActivityForResult(intentImage, 18);
			}
		});
		view.findViewById(R.id.changeavatar_remove).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				changeAvatar.dismiss();
				// Fetches the animal again at click time; reloadAvatar is called even when no
				// animal is found.
				Animal animal = Animals.getInstance(getActivity()).getItem(_position);
				if (animal != null) {
					CacheAvatar.eraseAvatar(getActivity(), animal.name);
					photo.setImageResource(R.drawable.ic_unknown);
				}
				getParent().reloadAvatar();
			}
		});
		view.findViewById(R.id.changeavatar_cancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				changeAvatar.dismiss();
			}
		});
		// Assigned before show(), so the click listeners, which read the field only when clicked,
		// always find the dialog.
		changeAvatar = builder.create();
		changeAvatar.requestWindowFeature(Window.FEATURE_NO_TITLE);
		changeAvatar.show();
	}

	private void printScreen() {
		// Saves first so that PrintAnimal, given the same position, sees the current edits.
		saveAll();

		Intent print = new Intent(getActivity(), PrintAnimal.class);
		print.putExtra("position", _position);
		startActivity(print);
	}

	private void changeDateSterilization() {
		DialogFragment newFragment = new SterilizationDatePicker();
		newFragment.show(getFragmentManager(), "datePicker");

	}

	/**
	 * A public static class, so the picker can be recreated with the activity. The date goes to
	 * the FragmentGeneral shown at that time, which is a new one once the activity is recreated.
	 */
	public static class SterilizationDatePicker extends DialogFragment {

			/**
			 * Opens on the stored date, or on today when lDateSterilization is 0.
			 */
			@Override
			public Dialog onCreateDialog(final Bundle savedInstanceState) {
				// Use the current date as the default date in the picker
				final Calendar c = Calendar.getInstance();
				if (lDateSterilization != 0)
					c.setTimeInMillis(lDateSterilization);
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);

				// Create a new instance of DatePickerDialog and return it
				DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
						final Calendar c = Calendar.getInstance();
						// set() changes only the date fields, so the stored millis keep the
						// current time of day from getInstance().
						c.set(year, monthOfYear, dayOfMonth);
						lDateSterilization = c.getTimeInMillis();
						// The cast expects a FragmentGeneral in content_frame when the date is
						// chosen.
						final FragmentGeneral target = (FragmentGeneral) getFragmentManager().findFragmentById(R.id.content_frame);
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								target.dateSterilization.setText(df.format(new Date(lDateSterilization)));
							}
						});
					}
				}, year, month, day);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				return dialog;
			}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 17 && resultCode == Activity.RESULT_OK) {
			try {
				startCropImage();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == 18 && resultCode == Activity.RESULT_OK) {
			try {
				InputStream inputStream = getActivity().getContentResolver().openInputStream(data.getData());
				FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);
				copyStream(inputStream, fileOutputStream);
				fileOutputStream.close();
				inputStream.close();
				startCropImage();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == 19 && resultCode == Activity.RESULT_OK && data != null) {
			String path = data.getStringExtra(CropImage.IMAGE_PATH);
			if (path == null)
				return;
			saveAvatar(BitmapFactory.decodeFile(mFileTemp.getPath()));
		}

		// This check runs for every request code; only contents that are non-null and non-blank
		// after trimming replace the barcode text and image.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (scanResult != null && scanResult.getContents() != null && !scanResult.getContents().trim().isEmpty()) {
			log("scan result: " + scanResult);
			barcode.setText(scanResult.getContents());
			try {
				Bitmap bitmap = encodeAsBitmap(scanResult.getContents(), BarcodeFormat.CODE_128);
				barcodeImage.setImageBitmap(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void saveAvatar(final Bitmap bmp) {
		// Stores the bitmap under the animal's name, shows it here, then asks the parent to reload
		// its own avatar.
		Animal animal = Animals.getInstance(getActivity()).getItem(_position);
		CacheAvatar.saveBitmap(getActivity(), animal.name, bmp);
		photo.setImageBitmap(bmp);

		getParent().reloadAvatar();
	}

	/**
	 * Copies in chunks of up to 1024 bytes until read returns -1, writing only the bytes actually
	 * read; for example 2500 bytes go as 1024, 1024 and 452. Neither stream is closed here.
	 */
	public static void copyStream(final InputStream input, final OutputStream output) throws IOException {
		byte[] buffer = new byte[1024]; // Adjust if you want
		int bytesRead;
		while (true) {
			bytesRead = input.read(buffer);
			if (bytesRead == -1) {
				break;
			}
			output.write(buffer, 0, bytesRead);
		}
	}

	private void startCropImage() {

		// Asks for a square 1:1 crop, scaled to 256x256, of the temp file; the answer comes back
		// with request code 19.
		Intent intent = new Intent(getActivity(), CropImage.class);
		intent.putExtra(CropImage.IMAGE_PATH, mFileTemp.getPath());
		intent.putExtra(CropImage.SCALE, true);

		intent.putExtra(CropImage.ASPECT_X, 1);
		intent.putExtra(CropImage.ASPECT_Y, 1);

		intent.putExtra(CropImage.OUTPUT_X, 256);
		intent.putExtra(CropImage.OUTPUT_Y, 256);

		startActivityForResult(intent, 19);
	}

	/**
	 * Colour of an unset barcode pixel
	 */
	private static final int WHITE = 0xFFFFFFFF;

	/**
	 * Colour of a set barcode pixel
	 */
	private static final int BLACK = 0xFF000000;

	/**
	 * Renders the given contents as a barcode image of the requested format, sized from the barcode dimensions.
	 * Returns null if the contents are null or the format cannot encode them.
	 */
	Bitmap encodeAsBitmap(final String contents, BarcodeFormat format) throws Exception {
		// The dimension resources are in pixels as floats and are truncated to int.
		int img_width = Float.valueOf(this.getResources().getDimension(R.dimen.barcode_width)).intValue();
		int img_height = Float.valueOf(this.getResources().getDimension(R.dimen.barcode_height)).intValue();
		String contentsToEncode = contents;

		if (contentsToEncode == null) {
			return null;
		}
		Map<EncodeHintType, Object> hints = null;
		// A character set hint is given only when guessAppropriateEncoding finds a character it
		// cannot fit in one byte.
		String encoding = guessAppropriateEncoding(contentsToEncode);
		if (encoding != null) {
			hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}

		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix result;
		try {
			result = writer.encode(contentsToEncode, format, img_width, img_height, hints);
		} catch (IllegalArgumentException iae) {
			// Unsupported format
			return null;
		}

		int width = result.getWidth();
		int height = result.getHeight();
		// Row-major layout: pixel (x, y) sits at y*width+x, so with width 300 the pixel (5, 2) is
		// at index 605.
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * Returns "UTF-8" as soon as one character is above 0xFF and null otherwise; "ABC123" gives
	 * null, while a string with '€' (U+20AC) gives "UTF-8".
	 */
	private static String guessAppropriateEncoding(final CharSequence contents) {
		String encod = null;
		for (int i = 0; i < contents.length(); i++) {
			if (contents.charAt(i) > 0xFF) {
				encod = "UTF-8";
				break;
			}
		}
		return encod;
	}

	@Override
	public void onPause() {
		// Called on pause and again on stop; saving twice only copies the same values again.
		saveAll();
		super.onPause();
	}

	@Override
	public void onStop() {
		saveAll();
		super.onStop();
	}

	/**
	 * Overwrites the in-memory Animal at _position. Empty fields become "" rather than null, and
	 * sex stays as it was when no radio button is checked.
	 */
	private void saveAll() {
		Animal animal = Animals.getInstance(getActivity()).getItem(_position);
		animal.nickname = nickname.getText().toString();
		animal.pedigree = pedigree.getText().toString();
		animal.espece = spinnerEspece.getSelectedItemPosition();
		animal.especeAutre = especeAutre.getText().toString();
		animal.race = race.getText().toString();
		animal.birthday = lBirthday;
		animal.signes_particuliers = signesparticuliers.getText().toString();
		animal.sterilized = sterilized.isChecked();
		animal.dateSterilization = lDateSterilization;
		animal.robe = robe.getText().toString();
		animal.puce = barcode.getText().toString();
		animal.tatouage = tatouage.getText().toString();
		animal.allergies = allergies.getText().toString();

		switch (sex.getCheckedRadioButtonId()) {
		case R.id.general_sex1:
			animal.sex = 1;
			break;
		case R.id.general_sex2:
			animal.sex = 2;
			break;
		}
	}

	/**
	 * Static and shared by the fragment and both picker dialogs; it formats in the long date style
	 * of the default locale.
	 */
	final static private DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
	final static int DATE_DIALOG_ID = 999;

	@Override
	public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
		final Calendar c = Calendar.getInstance();
		c.set(year, monthOfYear, dayOfMonth);
		lBirthday = c.getTimeInMillis();
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				birthday.setText(df.format(new Date(lBirthday)));
			}
		});
	}

	private void editBirthday() {
		// Uses the same "datePicker" tag as the sterilization picker.
		DialogFragment newFragment = new BirthdayPicker();
		newFragment.show(getFragmentManager(), "datePicker");
	}

	/**
	 * Recreated with the activity like SterilizationDatePicker, and answers the FragmentGeneral
	 * shown at that time.
	 */
	public static class BirthdayPicker extends DialogFragment {

			@Override
			public Dialog onCreateDialog(final Bundle savedInstanceState) {
				// Use the current date as the default date in the picker
				final Calendar c = Calendar.getInstance();
				if (lBirthday != 0)
					c.setTimeInMillis(lBirthday);
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);

				// Create a new instance of DatePickerDialog and return it
				return new DatePickerDialog(getActivity(), new OnDateSetListener() {

					@Override
					public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
						((FragmentGeneral) getFragmentManager().findFragmentById(R.id.content_frame)).onDateSet(view, year, monthOfYear, dayOfMonth);
					}
				}, year, month, day);
			}
	}

}
