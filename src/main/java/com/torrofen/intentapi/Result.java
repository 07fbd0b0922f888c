/*
 * Lists print outcomes and sends each one across a Parcel together with a detail type and a
 * message. Each constant holds a single mutable type field, so a setType call on a constant is
 * seen by every holder of that constant.
 */
package com.torrofen.intentapi;

import android.os.Parcel;
import android.os.Parcelable;

public enum Result implements Parcelable {

	OK,

	CANCEL,
	
	DISCOVER_ERROR,
	
	PRINTING_ERROR, 
	
	SETUP_ERROR,
	
	LICENSE_ERROR,
	
	RENDERING_ERROR,

	/** A scan job failed (the older screens report scanning through the same results). */
	SCAN_ERROR;
	
	public static final Parcelable.Creator<Result> CREATOR 
    = new Parcelable.Creator<Result>() {

            // Reads three strings in the order writeToParcel writes them: constant name, type
            // name, message. It then stores the message on the type looked up by name and sets
            // that type on the shared constant.
            public Result createFromParcel(final Parcel in) {
            	Result result = Result.valueOf(in.readString());
            	ResultType resultType = ResultType.valueOf(in.readString());
            	resultType.setMessage(in.readString());
            	result.setType(resultType);
                return result;
            }

            public Result[] newArray(final int size) {
                return new Result[size];
            }
    };

    public int describeContents() {
            return 0;
    }
    
    private ResultType type = ResultType.EMPTY;
    
	/**
	 * OK always reports ResultType.OK and ignores the stored field. Every other constant returns
	 * its field, which stays EMPTY until a setter runs.
	 */
	public ResultType getType() {
		switch(this){
		case OK:
			return ResultType.OK;
		}
		return type;
	}

	public void setType(ResultType type) {
		this.type = type;
	}

	public void setResultType(ResultType type) {
		setType(type);
	}

	public void setError(ResultType type) {
		setType(type);
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name());
		out.writeString(getType().name());
		out.writeString(getType().getMessage());
	}
}
