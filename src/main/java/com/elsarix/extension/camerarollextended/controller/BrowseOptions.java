/*
 * Holds the options for one browse request and carries them across an Intent as a Parcelable. The
 * controller passes it to MultiImagePickerActivity as the "options" extra, and it is rebuilt from
 * the Parcel on the other side. writeToParcel and readFromParcel share a fixed field order that
 * both must keep.
 */
package com.elsarix.extension.camerarollextended.controller;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class BrowseOptions implements Parcelable
{
	
	/**
	 * Sets the same defaults as the field initializers, so a new instance has both counts at 0, no
	 * type filter and useNativePicker true.
	 */
	public BrowseOptions()
	{
		this.maximumCount = 0;
		this.minimumCount = 0;
		
		this.autoCloseOnCountReached = false;
		this.type = "";
		
		this.autoLoadBitmapData = false;
		this.autoLoadType = "";
		
		this.title = "Select Picture";
		this.useNativePicker = true;
		this.submitLabel = "Done%count";
		this.countLabel = " (%selected)";
	}
	
	
	
	public BrowseOptions( Parcel in )
	{
		// Field initializers run first; readFromParcel then overwrites every field, so the Parcel
		// must have been written by writeToParcel.
		super();
		readFromParcel( in );
	}
	
	
	
	@Override
	public int describeContents( )
	{
		return 0;
	}
	
	
	
	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		// Write order is the contract: two counts, two boolean ints, type, autoLoadType, title,
		// the useNativePicker int, then the two labels; readFromParcel must read in exactly this
		// order or every later field is shifted.
		dest.writeInt( maximumCount );
		dest.writeInt( minimumCount );
		
		// Booleans travel as 1 or 0 because readFromParcel compares with 1.
		dest.writeInt( autoCloseOnCountReached ? 1 : 0 );
		dest.writeInt( autoLoadBitmapData ? 1 : 0);
		
		dest.writeString( type );
		dest.writeString( autoLoadType );
		
		dest.writeString( title );
		dest.writeInt( useNativePicker ? 1 : 0 );
		dest.writeString( submitLabel );
		dest.writeString( countLabel );
	}
	
	
	
	public void readFromParcel( Parcel in )
	{
		maximumCount = in.readInt();
		minimumCount = in.readInt();
		
		// Any int other than 1, including 0, reads back as false.
		autoCloseOnCountReached = (in.readInt() == 1);
		autoLoadBitmapData = (in.readInt() == 1);
		
		type = in.readString();
		autoLoadType = in.readString();
		
		title = in.readString();
		useNativePicker = (in.readInt() == 1 );
		submitLabel = in.readString();
		countLabel = in.readString();
	}
	
	
	/**
	 * Android needs this static CREATOR to rebuild the object from a Parcel, for example when the
	 * activity reads the "options" extra.
	 */
	public static final Parcelable.Creator< BrowseOptions > CREATOR = new Parcelable.Creator< BrowseOptions >( )
	{
		@Override
		public BrowseOptions createFromParcel( Parcel in )
		{
			return new BrowseOptions( in );
		}
		
		
		
		@Override
		public BrowseOptions[] newArray( int size )
		{
			return new BrowseOptions[size];
		}
	};
	
	
	@Override
	public String toString( )
	{
		return String.format( Locale.UK, 
				"[maximumCount=%d,type=%s,autoLoadType=%s",
				maximumCount,
				type,
				autoLoadType
				);
	}
	
	
	
	public int maximumCount = 0;
	public int minimumCount = 0;
	
	public boolean autoCloseOnCountReached = false;
	
	public String type = "";
		
	public boolean autoLoadBitmapData = false;
	public String autoLoadType = "";
	
	public String title = "Select Picture";
	public boolean useNativePicker = true;
	public String submitLabel = "Done%count";
	public String countLabel = " (%selected)";
}
