/*
 * Process-wide store of the animal list, held in a DataModel. On the first getInstance it is
 * loaded with Jackson from the "dataModel" string in the "prefs" shared preferences, and save
 * writes it back. add and remove change only memory, while changeName, importJson and eraseAll
 * call save themselves. Export embeds the avatars as Base64 through CacheAvatar, and import merges
 * animals by name and writes their decoded avatars back.
 */
package com.selranor.carnetveto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;

public class Animals {
	public static final String KEY1 = "carnet";
	public static final String PUBLIC_KEY1 = "YOUR_PUBLIC_KEY";
	
	/**
	 * Shared by all calls. The constructor turns off failure on unknown JSON properties, and
	 * importJson parses with the same setting.
	 */
	private static ObjectMapper sMapper = new ObjectMapper();
	private static Animals instance = null;
	private DataModel dataModel;

	private Animals(Context c) {
		sMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		String s = c.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("dataModel", null);
		if(s != null) {
			try {
				dataModel = sMapper.readValue(s, DataModel.class);
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Covers both cases: no stored string, or a parse that failed and was only printed.
		if(dataModel == null) {
			dataModel = new DataModel();
		}
		
		// Raises any older stored version to 12. Only memory changes until save is called.
		if(dataModel.version < 12) {
			dataModel.version = 12;
		}
	}

	public static synchronized Animals getInstance(Context c) {
		if(instance == null) {
			instance = new Animals(c);
		}
		return instance;
	}

	/**
	 * The duplicate check ignores case. Nothing is saved here, so the caller must call save to
	 * persist the new animal.
	 */
	public boolean add(String name) {
		for (Animal a : dataModel.list) {
			if(a.name.equalsIgnoreCase(name))
				return false;
		}

		Animal a = new Animal();
		a.name = name;
		dataModel.list.add(a);

		return true;
	}

	public boolean changeName(Context c, int position, String newName) {
		try {
			if(position < 0 || position >= dataModel.list.size())
				return false;
			
			if(newName == null || newName.trim().length() == 0)
				return false;
			
			// Unlike add, this check is case-sensitive. It also rejects renaming an animal to its
			// own current name.
			for (Animal a : dataModel.list) {
				if(a.name.compareTo(newName) == 0)
					return false;
			}
			
			Animal a = dataModel.list.get(position);
			// Avatar files are keyed by animal name, so the image is moved before the name
			// changes.
			CacheAvatar.changeName(c, a.name, newName);
			a.name = newName;
			
			save(c);
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public int size() {
		return dataModel.list.size();
	}

	public Animal getItem(int position) {
		return position < 0 || position >= dataModel.list.size() ? null : dataModel.list.get(position);
	}
	
	public int getItemPosition(String name) {
		for (Animal temp : dataModel.list) {
			if(temp.name.compareTo(name) == 0) {
				return dataModel.list.indexOf(temp);
			}
		}
		return -1;
	}

	/**
	 * Neither deletes the avatar nor saves.
	 */
	public Animal remove(int position) {
		return position < 0 || position >= dataModel.list.size() ? null : dataModel.list.remove(position);
	}

	public void save(Context c) {
		try {
			String s = sMapper.writeValueAsString(dataModel);

			// commit writes synchronously, and its boolean result is ignored.
			c.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("dataModel", s).commit();
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Embeds each avatar, from memory or its file, as Base64 in photo, or null if it has none. The
	 * list copy shares the Animal objects, so the live animals' photo fields are set too. Returns
	 * "" on failure.
	 */
	public String exportJson(Context c) {
		String result = "";
		try {
			DataModel newDataModel = new DataModel();
			newDataModel.list = new ArrayList<Animal>(dataModel.list);
			for (Animal a : newDataModel.list) {
				a.photo = CacheAvatar.getBitmapInString(c, a.name);
			}
			result = sMapper.writeValueAsString(newDataModel);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean importJson(Context c, String json) {
		try {
			DataModel dataModelTemp = sMapper.readValue(json, DataModel.class);

			for (Animal aTemp : dataModelTemp.list) {
				// If several stored names match when case is ignored, the last match wins.
				int isPresent = -1;
				for (Animal aOld : dataModel.list) {
					if(aOld.name.compareToIgnoreCase(aTemp.name) == 0) {
						isPresent = dataModel.list.indexOf(aOld);
					}
				}
				if(isPresent >= 0) {
					// The imported animal replaces the old one entirely, lists included.
					dataModel.list.set(isPresent, aTemp);
				} else {
					dataModel.list.add(aTemp);
				}

				try {
					if(aTemp.photo != null && aTemp.photo.trim().length() > 0) {
						// Expects the URL-safe Base64 produced by getBitmapInString. If the data
						// does not decode to an image, saveBitmap receives null and returns early,
						// so only that avatar is skipped.
						byte[] decodedString = Base64.decode(aTemp.photo, Base64.URL_SAFE);
						Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
						CacheAvatar.saveBitmap(c, aTemp.name, decodedByte);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			save(c);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean eraseAll(Context c) {
		try {
			dataModel = new DataModel();
			
			save(c);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Each name is followed by ';': for example, Rex and Mia give "Rex;Mia;", and an empty list
	 * gives "".
	 */
	public String getNames() {
		String result = "";
		for (Animal a : dataModel.list) {
			result += a.name + ";";
		}
		return result;
	}
	
}
