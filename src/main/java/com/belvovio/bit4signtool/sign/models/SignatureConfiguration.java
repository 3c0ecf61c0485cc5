/*
 * Holds the settings for one signing run: the file to sign, the signature format, the PIN, output
 * paths, an optional timestamp provider and, for PDF signatures, where a visible signature goes.
 * Callers fill it through setters. The class checks only that the format is PADES before treating
 * graphic settings as active, and it builds a display name from the format and whether a timestamp
 * is set. It and its nested classes implement Serializable, so it can be passed whole between
 * components if its field types are serializable too.
 */
package com.belvovio.bit4signtool.sign.models;

import android.graphics.Point;
import android.net.Uri;
import android.util.Size;

import com.belvovio.bit4signtool.models.FileInfo;
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel;

import java.io.Serializable;
import java.util.Locale;

public class SignatureConfiguration implements Serializable {
	private SignatureType type;
	private GraphicSignatureInfo graphicSignatureInfo;
	private FileInfo fileToSign;
	private String signedFilePath;
	private String outputBasePath;
	private String pin;
	private String pdfFullImagePath;
	private String signedByAppName;
	private TimestampProviderModel timestampProviderModel;

	/**
	 * A new configuration starts as CADES with every other field null, so PDF signing needs an
	 * explicit setType(PADES).
	 */
	public SignatureConfiguration() {
		type = SignatureType.CADES;
	}

	public Uri getFileToSignAsUri() {
		// fileToSign must be set first, or this throws NullPointerException.
		return Uri.parse(fileToSign.getPath());
	}

	public FileInfo getFileToSign() {
		return fileToSign;
	}

	public void setSignedFilePath(String signedFilePath) {
		this.signedFilePath = signedFilePath;
	}

	public String getSignedFilePath(){
		return signedFilePath;
	}

	public void setFileToSign(FileInfo fileToSign) {
		this.fileToSign = fileToSign;
	}

	public String getOutputBasePath() {
		return outputBasePath;
	}

	public void setOutputBasePath(String outputBasePath) {
		this.outputBasePath = outputBasePath;
	}

	public SignatureType getType() {
		return type;
	}

	public void setType(SignatureType type) {
		this.type = type;
	}

	public GraphicSignatureInfo getGraphicSignatureInfo() {
		return graphicSignatureInfo;
	}

	public void setGraphicSignatureInfo(GraphicSignatureInfo graphicSignatureInfo) {
		this.graphicSignatureInfo = graphicSignatureInfo;
	}

	/**
	 * Graphic info set on a CADES or XADES configuration is kept but does not count here; this
	 * needs both PADES and non-null info.
	 */
	public boolean isGraphicSignatureEnabled() {
		return SignatureType.PADES == type && graphicSignatureInfo != null;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getSignedByAppName() {
		return signedByAppName;
	}

	public void setSignedByAppName(String signedByAppName) {
		this.signedByAppName = signedByAppName;
	}

	public TimestampProviderModel getTimestampProviderModel() {
		return timestampProviderModel;
	}

	public void setTimestampProviderModel(TimestampProviderModel timestampProviderModel) {
		this.timestampProviderModel = timestampProviderModel;
	}

	public String getPdfFullImagePath() {
		return pdfFullImagePath;
	}

	public void setPdfFullImagePath(String pdfFullImagePath) {
		this.pdfFullImagePath = pdfFullImagePath;
	}

	/**
	 * Appends "-T" when a timestamp provider is set: PADES with a provider gives "PADES-T", and
	 * CADES without one gives "CADES". Returns null only after setType(null), since the
	 * constructor always sets a type.
	 */
	public String getSignatureTypeName(){
		if(getType() != null) return String.format(Locale.getDefault(),"%s%s",getType().name(), getTimestampProviderModel()!= null ? "-T" : "");
		return null;
	}

	public enum SignatureType {
		PADES,
		CADES,
		XADES
	}

	/**
	 * Stores plain ints rather than the Point and Size passed in, so each getter call returns a
	 * new object, and changing a returned Point does not move the rectangle; use the setters
	 * instead.
	 */
	public static class GraphicSignatureRect implements Serializable {
		private int x;
		private int y;
		private int width;
		private int height;

		/**
		 * Package-private; GraphicSignatureInfo uses it to start from a zero-sized rectangle at
		 * the origin.
		 */
		GraphicSignatureRect() {
			x = 0;
			y = 0;
			width = 0;
			height = 0;
		}

		public GraphicSignatureRect(Point bl, Size s) {
			x = bl.x;
			y = bl.y;
			width = s.getWidth();
			height = s.getHeight();
		}

		public Point getBottomLeft() {
			return new Point(x, y);
		}

		public void setBottomLeft(Point bl) {
			x = bl.x;
			y = bl.y;
		}

		public Size getSize() {
			return new Size(width, height);
		}

		public void setSize(Size s) {
			width = s.getWidth();
			height = s.getHeight();
		}
	}

	public static class GraphicSignatureInfo  implements Serializable {
		private GraphicSignatureRect signatureRect;
		private GraphicSignatureLinesModel graphicSignatureLinesModel;
		private GeofenceInfo geofenceInfo;
		private int page;

		/**
		 * geofenceInfo stays null and page stays 0 until set; the rect and lines model are
		 * non-null unless a setter replaces them with null.
		 */
		public GraphicSignatureInfo() {
			signatureRect = new GraphicSignatureRect();
			graphicSignatureLinesModel = new GraphicSignatureLinesModel();
		}

		public GraphicSignatureRect getSignatureRect() {
			return signatureRect;
		}

		public void setSignatureRect(GraphicSignatureRect signatureRect) {
			this.signatureRect = signatureRect;
		}

		public GeofenceInfo getGeofenceInfo() {
			return geofenceInfo;
		}

		public void setGeofenceInfo(GeofenceInfo geofenceInfo) {
			this.geofenceInfo = geofenceInfo;
		}

		public GraphicSignatureLinesModel getGraphicSignatureLinesModel() {
			return graphicSignatureLinesModel;
		}

		public void setGraphicSignatureLinesModel(GraphicSignatureLinesModel graphicSignatureLinesModel) {
			this.graphicSignatureLinesModel = graphicSignatureLinesModel;
		}

		public int getPage() {
			return page;
		}

		public void setPage(int page) {
			this.page = page;
		}
	}

	public static class GeofenceInfo implements Serializable {
		private String address;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		/**
		 * As the only constructor, it requires an address argument, though that argument may be
		 * null.
		 */
		public GeofenceInfo(String address) {
			this.address = address;
		}
	}
}
