/*
 * Maps an image record (caption, filename, display position) to database columns through ORMLite
 * annotations, and passes instances between Android components by Java-serializing the whole
 * object into one byte array. writeToParcel hands the array from convertToBytes to the parcel, and
 * CREATOR reads that single array back and deserializes it, so the two sides must stay symmetric.
 * Write or read failures are printed and give null rather than an exception.
 */
package com.belbeza.lucid.mobile.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.belbeza.lucid.mobile.core.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Image extends Model implements Parcelable {

	/**
	 * Column names shared by the field annotations below and available to query code.
	 */
	public static final String CAPTION_FIELD = "caption";
	public static final String FILENAME_FIELD = "filename";
	public static final String POSITION_FIELD = "position";
	
	@DatabaseField(columnName=CAPTION_FIELD)
	protected String caption;
	@DatabaseField(columnName=FILENAME_FIELD)
	protected String filename;
	@DatabaseField(columnName=POSITION_FIELD)
	protected int position;

	public String getCaption() {
		return caption;
	}
	
	public void setCaption(String caption) {
		this.caption = caption;
	}
	
	public String getFilename() {
		return filename;
	}
	
	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	public int getPosition() {
		return position;
	}
	
	public void setPosition(int position) {
		this.position = position;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Image[");
		sb.append("id=" + getId());
		sb.append(",caption=" + caption);
		sb.append(",filename=" + filename);
		sb.append(",position=" + position);
		sb.append("]");
		return sb.toString();
	}
	
	// Parcelable methods
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The parcel carries exactly one byte array per Image, and createFromParcel reads it back
		// whole.
		byte[] data = convertToBytes();
		out.writeByteArray(data);
	}
	
	/**
	 * Returns the object's Java serialization, or null after printing the trace if writing throws
	 * an IOException; the byte stream is closed in finally on both paths.
	 */
	public byte[] convertToBytes() {
		ByteArrayOutputStream bos = null;
		try {
	        bos = new ByteArrayOutputStream();
	        ObjectOutputStream out = new ObjectOutputStream(bos);
	        out.writeObject(this);
	        return bos.toByteArray();
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(bos);
		}
		return null;
	}

	public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
		
		public Image createFromParcel(Parcel in) {
			ByteArrayInputStream bis = null;
			try {
				bis = new ByteArrayInputStream(in.createByteArray());
				ObjectInputStream in2 = new ObjectInputStream(bis);
				// Returns null instead when the stream cannot be read or the stored class cannot
				// be loaded.
				Image image = (Image)in2.readObject();
				return image;
			} catch(IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				IOUtils.closeQuietly(bis);
			}
			return null;
		}

		public Image[] newArray(int size) {
			return new Image[size];
		}
	};
	
}
