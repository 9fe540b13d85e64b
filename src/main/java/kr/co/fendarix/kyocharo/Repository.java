/*
 * Typed access to one private SharedPreferences file named "kcrapp", obtained through ctor().
 */
package kr.co.fendarix.kyocharo;

import android.content.SharedPreferences;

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
			result = (E) Integer.valueOf(this.data.getInt(key, (Integer) defaultValue));
		}else if(defaultValue instanceof Float){
			result = (E) Float.valueOf(this.data.getFloat(key, (Float) defaultValue));
		}else if(defaultValue instanceof Long){
			result = (E) Long.valueOf(this.data.getLong(key, (Long) defaultValue));
		}else if(defaultValue instanceof String){
			result = (E) this.data.getString(key, (String) defaultValue);
		}
		return result;
	}

	/**
	 * Accepts the same four types and throws IllegalArgumentException for anything else, including
	 * null, before anything is written.
	 */
	public <E> void put(String key, E value) {
		SharedPreferences.Editor editor = this.data.edit();

		if(value instanceof Integer){
			editor.putInt(key, (Integer) value);
		}else if(value instanceof Float){
			editor.putFloat(key, (Float) value);
		}else if(value instanceof Long){
			editor.putLong(key, (Long) value);
		}else if(value instanceof String){
			editor.putString(key, (String) value);
		}else{
			throw new IllegalArgumentException("Repository put method IllegalArgumentException");
		}
		// commit writes synchronously, so the value is stored when put returns, at the cost of
		// blocking the calling thread.
		editor.commit();
	}
}
