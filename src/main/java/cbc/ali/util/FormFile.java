package cbc.ali.util;

import java.io.File;

/**
 * One file part of a multipart upload: the file, its form field name and its content type.
 */
public class FormFile {
	private File file;
	private String parameterName;
	private String contentType;

	public FormFile(File file, String parameterName, String contentType) {
		this.file = file;
		this.parameterName = parameterName;
		this.contentType = contentType;
	}

	public File getFile() {
		return file;
	}

	public String getParameterName() {
		return parameterName;
	}

	public String getContentType() {
		return contentType;
	}
}
