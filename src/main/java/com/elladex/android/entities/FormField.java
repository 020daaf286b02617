/*
 * Represents one form field parsed from JSON, with its list of choices, and passes it between
 * components as a Parcelable. Value is not read from JSON: a caller fills it, and getDataForPost
 * then pairs it with FieldKey in a map. The choices are parsed and parceled through
 * FormFieldChoice.
 */
package com.elladex.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FormField class which contains the details required to display form.
 * 
 */
public class FormField implements Parcelable{
	public int FormFieldId;
	public String FieldKey;
	public String FieldName;
	public int DataTypeId;
	public int Ordinal;
	public List<FormFieldChoice> Choices;
	public String Value;

    public FormField() {
    	
    }
    public FormField(JSONObject jsonObject) throws JSONException{
		if(jsonObject != null){
			try {
				FormFieldId = jsonObject.getInt("Id");
				FieldKey = jsonObject.getString("Key");
				FieldName = jsonObject.getString("Name");
				DataTypeId = jsonObject.getInt("DType");
				Ordinal = jsonObject.getInt("Ord");
				// The list is created before the check, so a missing or JSON-null "Choices" gives
				// an empty list, not null. Entries keep the array's order.
				Choices = new ArrayList<FormFieldChoice>();
				if(!jsonObject.isNull("Choices")){
    		    	final JSONArray choicesArray = jsonObject.getJSONArray("Choices");
    		    	for(int j=0; j<choicesArray.length();j++){
    		    		final JSONObject data = choicesArray.getJSONObject(j);
    		    		final FormFieldChoice choice = new FormFieldChoice(data);
    		    		Choices.add(choice);
    		    	}
    		    }
			} catch (JSONException e) {
				throw e;
			}
		}
	}
    /**
     * Builds a new map on each call with exactly two entries, "Key" and "Value". Value is null
     * until a caller sets it.
     */
    public HashMap<String,String> getDataForPost() {                  
    	  HashMap<String,String> jsonMap = new HashMap<String, String>();
    	  jsonMap.put("Key", FieldKey);
    	  jsonMap.put("Value", Value);
    	  return jsonMap;
    }
    
	public static final Parcelable.Creator<FormField> CREATOR = new Parcelable.Creator<FormField>() {
        public FormField createFromParcel(Parcel in) {
            return new FormField(in);
        }

        public FormField[] newArray(int size) {
            return new FormField[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(FormFieldId);
		out.writeString(FieldKey);
		out.writeString(FieldName);
		out.writeInt(DataTypeId);
		out.writeInt(Ordinal);
		out.writeTypedList(Choices);
		out.writeString(Value);
	}
	private FormField(Parcel in) {
		FormFieldId  = in.readInt();
		FieldKey  = in.readString();
		FieldName = in.readString();
		DataTypeId  = in.readInt();
		Ordinal  = in.readInt();
		Choices = new ArrayList<FormFieldChoice>();
		// readTypedList uses FormFieldChoice.CREATOR and must sit at the same position
		// writeTypedList used, between Ordinal and Value.
		in.readTypedList(Choices, FormFieldChoice.CREATOR);
		Value  = in.readString();
    }

}
