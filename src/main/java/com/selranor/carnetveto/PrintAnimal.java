/*
 * Read-only printable sheet for one animal, picked by the "position" intent extra. Each optional
 * zone is made visible only when its field holds a non-blank or non-zero value. The chip number is
 * also drawn as a CODE_128 barcode through ZXing in encodeAsBitmap, which asks
 * guessAppropriateEncoding for a charset hint. print hides its own button, draws the whole scroll
 * content into a bitmap, restores the button and hands the bitmap to PrintHelper.
 */
package com.selranor.carnetveto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.print.PrintHelper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.text.DateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

public class PrintAnimal extends CarnetVetoActivity {
	/**
	 * Stays 0, the first animal, when the intent carries no "position" extra.
	 */
	private int _position;
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;
	/**
	 * One shared long-style date formatter; dates are stored as epoch milliseconds, with 0 meaning
	 * unset.
	 */
	private static final DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_animal);

		if (getIntent().hasExtra("position")) {
			_position = getIntent().getIntExtra("position", 0);
		}

		Animal animal = Animals.getInstance(getApplicationContext()).getItem(
				_position);
		// If there is no animal at that position, the page keeps its layout defaults.
		if (animal != null) {
			TextView namereadonly = (TextView) findViewById(R.id.print_namereadonly);
			TextView race = (TextView) findViewById(R.id.print_race);
			TextView birthday = (TextView) findViewById(R.id.print_birthday);
			TextView signesparticuliers = (TextView) findViewById(R.id.print_signesparticuliers);
			CheckBox sterilized = (CheckBox) findViewById(R.id.print_sterilized);
			ImageView photo = (ImageView) findViewById(R.id.print_photo);
			TextView robe = (TextView) findViewById(R.id.print_robe);
			TextView barcode = (TextView) findViewById(R.id.print_barcode);
			TextView allergies = (TextView) findViewById(R.id.print_allergies);
			TextView sex = (TextView) findViewById(R.id.print_sex);
			TextView dateSterilization = (TextView) findViewById(R.id.print_datesterilization);
			TextView espece = (TextView) findViewById(R.id.print_espece);
			TextView especeAutre = (TextView) findViewById(R.id.print_especeautre);
			ImageView barcodeImage = (ImageView) findViewById(R.id.print_barcodeimage);
			TextView tatouage = (TextView) findViewById(R.id.print_tatouage);
			TextView nickname = (TextView) findViewById(R.id.print_nickname);
			TextView pedigree = (TextView) findViewById(R.id.print_pedigree);
			
			namereadonly.setText(animal.name);
			
			if(animal.nickname != null && animal.nickname.trim().length() > 0) {
				findViewById(R.id.print_nicknamezone).setVisibility(View.VISIBLE);
				nickname.setText(animal.nickname);
			}
			
			if(animal.pedigree != null && animal.pedigree.trim().length() > 0) {
				findViewById(R.id.print_pedigreezone).setVisibility(View.VISIBLE);
				pedigree.setText(animal.pedigree);
			}

			if (animal.race != null && animal.race.trim().length() > 0) {
				findViewById(R.id.print_racezone)
						.setVisibility(View.VISIBLE);
				race.setText(animal.race);
			}
			if (animal.robe != null && animal.robe.trim().length() > 0) {
				findViewById(R.id.print_robezone)
						.setVisibility(View.VISIBLE);
				robe.setText(animal.robe);
			}
			// A birthday of 0 is treated as unset and its zone is not shown.
			if (animal.birthday != 0) {
				findViewById(R.id.print_birthdayzone).setVisibility(View.VISIBLE);
				birthday.setText(df.format(new Date(animal.birthday)));
			}
			if (animal.signes_particuliers != null && animal.signes_particuliers.trim().length() > 0) {
				findViewById(R.id.print_signesparticulierszone).setVisibility(View.VISIBLE);
				signesparticuliers.setText(animal.signes_particuliers);
			}
			// The sterilization date appears only for sterilized animals with a non-zero date.
			if (animal.sterilized) {
				sterilized.setChecked(animal.sterilized);
				if (animal.dateSterilization != 0) {
					dateSterilization.setVisibility(View.VISIBLE);
					dateSterilization.setText(df.format(new Date(animal.dateSterilization)));
				}
			}
			
			CacheAvatar.loadBitmap(getApplicationContext(), animal.name, photo);
			
			// CODE BARRE	
			if(animal.puce != null && animal.puce.trim().length() > 0) {
				findViewById(R.id.print_barcodezone).setVisibility(View.VISIBLE);
				barcode.setText(animal.puce);
				
				try {
					// A failure while encoding is printed and leaves the image empty, while the
					// chip number text is still shown.
					Bitmap bitmap = encodeAsBitmap(animal.puce, BarcodeFormat.CODE_128);
					barcodeImage.setImageBitmap(bitmap);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(animal.tatouage != null && animal.tatouage.trim().length() > 0) {
				// Tattoo and chip share one zone, so it is visible when either field is filled.
				findViewById(R.id.print_barcodezone).setVisibility(View.VISIBLE);
				tatouage.setText(animal.tatouage);
			}
			
			if(animal.allergies != null && animal.allergies.trim().length() > 0) {
				findViewById(R.id.print_allergieszone).setVisibility(View.VISIBLE);
				allergies.setText(animal.allergies);
			}
			
			if(animal.sex != 0) {
				findViewById(R.id.print_sexzone).setVisibility(View.VISIBLE);
				// 0 hides the zone, 1 shows Sex1, and any other non-zero value shows Sex2.
				if(animal.sex == 1) {
					sex.setText(getString(R.string.Sex1));
				} else {
					sex.setText(getString(R.string.Sex2));
				}
			}
			
			// espece
			String[] aEspece = getResources().getStringArray(R.array.type_animal);
			// espece indexes the type_animal array; 0, negative and out-of-range values are
			// skipped. For example, espece 3 with five entries shows aEspece[3].
			if (animal.espece != 0 && animal.espece > 0 && animal.espece < aEspece.length) {
				espece.setVisibility(View.VISIBLE);
				espece.setText(aEspece[animal.espece]);
			}
			boolean isEspeceAutre = false;
			// The free-text species is shown only when espece is one of the codes in
			// Constants.ESPECE_AUTRE and the text is not blank.
			for (int r : Constants.ESPECE_AUTRE) {
				if (animal.espece == r) {
					isEspeceAutre = true;
					break;
				}
			}
			if (isEspeceAutre) {
				if (animal.especeAutre != null && animal.especeAutre.trim().length() > 0) {
					especeAutre.setVisibility(View.VISIBLE);
					especeAutre.setText(animal.especeAutre);
				}
			}

		}
	}

	public void print(View v) {
		Animal animal = Animals.getInstance(getApplicationContext()).getItem(
				_position);
		if (animal != null) {
			// Hidden during the capture so the button does not appear on paper, then shown again
			// after drawing.
			findViewById(R.id.print_button).setVisibility(View.GONE);

			View screen = findViewById(R.id.print_container);
			screen.setDrawingCacheEnabled(true);
			ScrollView scroll = (ScrollView) findViewById(R.id.print_scroll);
			// Uses the scroll view's child size to capture the full content, not just the visible
			// area; the container is laid out to that size before drawing.
			int totalHeight = scroll.getChildAt(0).getHeight();
			int totalWidth = scroll.getChildAt(0).getWidth();
			screen.layout(0, 0, totalWidth, totalHeight);
			screen.buildDrawingCache(true);
			Bitmap b = Bitmap.createBitmap(totalWidth, totalHeight,
					Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			screen.draw(c);
			// Asks for a normal layout pass again after the forced layout used for the capture.
			screen.requestLayout();
			screen.setDrawingCacheEnabled(false);
			findViewById(R.id.print_button).setVisibility(View.VISIBLE);

			PrintHelper photoPrinter = new PrintHelper(this);
			// Fit mode scales the whole page onto the paper without cropping; the print job is
			// named after the animal.
			photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
			photoPrinter.printBitmap(animal.name, b);
		}
	}

	/**
	 * Builds a black-and-white bitmap from ZXing's bit matrix, requesting the size given by the
	 * barcode dimension resources, truncated to int. It returns null for null contents or when the
	 * writer rejects the format, and other encoding exceptions reach the caller.
	 */
	Bitmap encodeAsBitmap(String contents, BarcodeFormat format)
			throws Exception {
		BitMatrix result;
		int img_width = Float.valueOf(
				getResources().getDimension(R.dimen.barcode_width)).intValue();
		int img_height = Float.valueOf(
				getResources().getDimension(R.dimen.barcode_height)).intValue();
		String contentsToEncode = contents;

		if (contentsToEncode == null) {
			return null;
		}
		Map<EncodeHintType, Object> hints = null;
		String encoding = guessAppropriateEncoding(contentsToEncode);
		// The charset hint is added only when needed; otherwise hints stays null and the writer
		// uses its default.
		if (encoding != null) {
			hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}
		MultiFormatWriter writer = new MultiFormatWriter();
		try {
			result = writer.encode(contentsToEncode, format, img_width,
					img_height, hints);
		} catch (IllegalArgumentException iae) {
			// Unsupported format
			return null;
		}
		// The matrix's own size is used, since the writer may not return exactly the requested
		// size.
		int width = result.getWidth();
		int height = result.getHeight();
		int[] pixels = new int[width * height];

		for (int y = 0; y < height; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				// Row-major fill: pixel (x, y) goes to y * width + x, so with width 200 the point
				// (5, 2) lands at index 405.
				pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	private static String guessAppropriateEncoding(CharSequence contents) {
		// Very crude: UTF-8 as soon as a character is outside Latin-1
		for (int i = 0; i < contents.length(); i++) {
			// Returns at the first character above 0xFF; a string with no such character yields
			// null.
			if (contents.charAt(i) > 0xFF) {
				return "UTF-8";
			}
		}
		return null;
	}
}
