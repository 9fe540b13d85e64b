package kr.co.fendarix.kyocharo;

import android.content.SharedPreferences;

/**
 * Wrapper over the private SharedPreferences file "kcrapp"; only Integer, Float, Long and String
 * values are supported.
 */
public class Repository{
	private SharedPreferences data = null;
	private Repository(String repositoryName){
		this.data = App.getContext().getSharedPreferences(repositoryName, App.getContext().MODE_PRIVATE);
	}

	public static Repository ctor(){
		return new Repository("kcrapp");
	}

	@SuppressWarnings("unchecked")
	public <E> E get(String key, E defaultValue){
		E result = defaultValue;

		if(defaultValue instanceof Integer){
			int defaultInt = (int) defaultValue;
			result = (E) Integer.valueOf(this.data.getInt(key, defaultInt));
		}else if(defaultValue instanceof Float){
			float defaultFloat = (float) defaultValue;
			result = (E) Float.valueOf(this.data.getFloat(key, defaultFloat));
		}else if(defaultValue instanceof Long){
			long defaultLong = (long) defaultValue;
			result = (E) Long.valueOf(this.data.getLong(key, defaultLong));
		}else if(defaultValue instanceof String){
			String defaultString = (String) defaultValue;
			result = (E) this.data.getString(key, defaultString);
		}
		return result;
	}

	/**
	 * Unsupported types throw IllegalArgumentException before anything is written; commit writes
	 * synchronously on the calling thread.
	 */
	public <E> void put(String key, E value) {
		SharedPreferences.Editor editor = this.data.edit();

		if(value instanceof Integer){
			Integer putInt = (Integer) value;
			editor.putInt(key, putInt);
		}else if(value instanceof Float){
			Float putFloat = (Float) value;
			editor.putFloat(key, putFloat);
		}else if(value instanceof Long){
			Long putLong = (Long) value;
			editor.putLong(key, putLong);
		}else if(value instanceof String){
			String putString = (String) value;
			editor.putString(key, putString);
		}else{
			throw new IllegalArgumentException("Repository put method IllegalArgumentException");
		}
		editor.commit();
	}
}
