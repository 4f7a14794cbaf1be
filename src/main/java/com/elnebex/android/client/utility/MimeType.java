/*
 * Maps file extensions to MIME types; each constant carries a MIME code, a display name, a family
 * derived from the code, its extensions and a supported flag. At class load a static block indexes
 * the lowercase extensions of supported constants in one table. fromExtentions reads that table,
 * and getMimeTypeFromPath cuts the extension from a path's name before calling it. Unknown or
 * missing extensions give null, not the octet-stream default.
 */
package com.elnebex.android.client.utility;

import java.util.HashMap;

public enum MimeType {
  APPLICATION_DTD("application/xml-dtd", "Document Type Definition", "dtd"),
  APPLICATION_JAVASCRIPT("application/javascript", "JavaScript", "js"),
  /**
   * Constants given no extensions get an empty array and never enter the lookup table, so no
   * extension resolves to them.
   */
  APPLICATION_JSON("application/json", "JavaScript Object Notation"),
  APPLICATION_OCTET_STREAM("application/octet-stream", "Arbitary byte stream"),
  /**
   * Several constants share the octet-stream code and differ only by name and extensions, so
   * lookup by extension still tells them apart.
   */
  APPLICATION_EXE("application/octet-stream", "Executable File", "exe"),
  APPLICATION_DLL("application/octet-stream", "Dynamic Link Library", "dll"),
  APPLICATION_BAT("application/octet-stream", "Batch File", "bat"),
  APPLICATION_PDF("application/pdf", "Portable Document Format", "pdf"),
  APPLICATION_MSWORD("application/msword", "Word Document", "doc", "dot", "docx"),
  APPLICATION_RTF("application/rtf", "Rich Text Document", "rtf"),
  APPLICATION_VND_MS_EXCEL("application/vnd.ms-excel", "Excel Document", "xla", "xlc", "xlm", "xls", "xlt", "xlw", "xlsx"),
  APPLICATION_VND_MS_POWERPOINT("application/vnd.ms-powerpoint", "PowerPoint Document", "pot", "potx", "pps", "ppsx", "ppt", "pptx"),
  APPLICATION_X_IWORK_NUMBERS("application/x-iwork-numbers-sffnumbers", "Apple Numbers" , "numbers"),
  APPLICATION_X_IWORK_PAGES("application/x-iwork-pages-sffpages", "Apple Pages", "pages"),
  APPLICATION_X_IWORK_KEYNOTE("application/x-iwork-keynote-sffkey", "Apple Keynote", "key"),
  APPLICATION_VND_OASIS_OPENDOCUMENT_TEXT("application/vnd.oasis.opendocument.text", "Open Office Text Document", "odt"),
  APPLICATION_VND_OASIS_OPENDOCUMENT_PRESENTATION_TEMPLATE("application/vnd.oasis.opendocument.presentation-template", "Open Office Presentation", "odp"),
  APPLICATION_VND_OASIS_OPENDOCUMENT_SPREADSHEET_TEMPLATE("application/vnd.oasis.opendocument.spreadsheet-template", "Open Office Spreadsheet", "ods"),
  APPLICATION_XHTML("application/xhtml+xml", "Extensible Hypertext Markup Language", "xhtml"),
  APPLICATION_ZIP("application/zip", "ZIP", "zip"),
  AUDIO_AC3("audio/ac3", "AC3 Audio)", "ac3"),
  AUDIO_M4P("application/octet-stream", "M4P Audio)", "m4p"),
  AUDIO_MPEG("audio/mpeg", "MPEG Audio (MP3)", "mp3", "mp2", "mpga"),
  AUDIO_REALAUDIO("audio/vnd.rn-realaudio", "RealAudio", "ram"),
  AUDIO_WMA("audio/x-ms-wma", "Windows Media Audio", "wma"),
  AUDIO_X_AIFF("audio/x-aiff", "AIFF Audio", "aif", "aifc", "aiff"),  
  AUDIO_3GPP("audio/3gpp", "MPEG-4 Audio", "3ga"), 
  AUDIO_MP4_LATM("audio/mp4-latm", "M4A Audio", "m4a"),
  MULTIPART_ALTERNATIVE("multipart/alternative", "MIME E-mail"),
  MULTIPART_FORM_DATA("multipart/form-data", "MIME Webform"),
  MULTIPART_MIXED("multipart/mixed", "MIME E-mail"),
  MULTIPART_RELATED("multipart/related", "MIME E-mail"),
  TEXT_CSS("text/css", "Cascading Style Sheet", "css"),
  TEXT_HTML("text/html", "Hypertext Markup Language", "htm", "html"),
  TEXT_JAVASCRIPT("text/javascript", "JavaScript"),
  TEXT_PLAIN("text/plain", "Textual data", "txt"),
  TEXT_XML("text/xml", "Extensible Markup Language", "xml"),
  VIDEO_MP4("video/mp4", "MP4 Video", "mp4"),
  VIDEO_MPEG("video/mpeg", "MPEG Video", "mpg", "mpeg"),
  VIDEO_QUICKTIME("video/quicktime", "Quicktime Video", "qt", "mov"),
  VIDEO_WMV("video/x-ms-wmv", "Windows Video", "wmv"),
  VIDEO_X_MSVIDEO("video/x-msvideo", "Windows Video", "avi"), 
  VIDEO_3GPP("video/3gpp", "MPEG-4 Video", "3gp"),
  IMAGE_GIF("image/gif", "Graphics Interchange Format", "gif"),
  IMAGE_JPEG("image/jpeg", "JPEG", "jpg", "jpeg", "jpe", "jif", "jfif", "jfi"),
  IMAGE_PNG("image/png", "Portable Network Graphics", "png"),
  IMAGE_TIFF("image/tiff", "Tagged Image File Format", "tiff", "tif"),
  IMAGE_X_NIKON_NEF("image/x-nikon-nef", "Nikon RAW", "nef"),
  IMAGE_VND_MICROSOFT_ICON("image/vnd.microsoft.icon", "Icon Image File Format", "ico"),
  IMAGE_X_CANON_CR2("image/x-canon-cr2", "Canon RAW", "cr2"),
  IMAGE_X_ADOBE_DNG("image/x-adobe-dng", "Adobe RAW", "dng"),
  IMAGE_X_RAW("image/x-raw", "Canon RAW", "crw"),
  IMAGE_X_SONY_RAW("image/x-sony-raw", "Sony RAW", "arw"),
  IMAGE_X_PEF("image/x-pef", "Pentax", "pef"),
  /**
   * Marked unsupported, so they stay out of the lookup table and m4a and 3gp resolve to
   * AUDIO_MP4_LATM and VIDEO_3GPP declared above.
   */
  AUDIO_M4A ("audio/mp4-latm","M4A Audio", false, "m4a"),
  VIDEO_3GP ("video/3gpp","MPEG-4 Video", false, "3gp")
  ;
	
  private static final char DOT = '.';
  private static final int ONE = 1;
  private static final int ZERO = 0;
  
  private String code;
  private String name;
  private MimeTypeFamily family;
  private String[] extenstions;
  private boolean supported;
  
  /**
   * Lowercase extension to constant; filled once in the static block and only read afterwards.
   */
  private static HashMap<String, MimeType> extensionLookUpTable = new HashMap<String, MimeType>();
  
  static {
	  // Runs after every constant is constructed and walks them in declaration order, so if two
	  // supported constants shared an extension the later one would replace the earlier.
	  for(MimeType mt : MimeType.values()) {
		  if(mt.isSupported() && null != mt.getExtenstions()) {
			  for(String ext : mt.getExtenstions()) {
				  // Keys are lowercased here and queries are lowercased in fromExtentions, so
				  // "JPG" and "jpg" both find IMAGE_JPEG.
				  extensionLookUpTable.put(ext.toLowerCase(), mt);
			  }
		  }
	  }
  }
  
  /**
   * Constructor
   * @param code the mime-code
   * @param name the mime-name
   * @param extensions file extensions for the mime-type
   */
  MimeType(String code, String name, String... extensions) {
    // Constants declared without the flag count as supported.
    this(code, name, true, extensions);
  }
  
  MimeType(String code, String name, boolean supported, String... extensions) {
	    this.code = code;
	    this.name = name;
	    this.family = MimeTypeFamily.fromString(code);
	    this.extenstions = extensions;
	    this.supported = supported;
	  }

/** Getter - code */
public String getCode() {
    return code;
}

/** Getter - name */
public String getName() {
    return name;
}

/** Getter - mime-type family */
public MimeTypeFamily getFamily() {
    return family;
}

/** Getter - extenstions */
public String[] getExtenstions() {
    return extenstions;
}

public boolean isSupported() {
    return supported;
}

public static MimeType getDefault() {
    return APPLICATION_OCTET_STREAM;
}

/**
 * Expects the extension without its dot; returns null when it is unknown or unsupported, and a
 * null argument throws NullPointerException from toLowerCase.
 */
public static MimeType fromExtentions(String extension) {
    return extensionLookUpTable.get(extension.toLowerCase());
}

/**
 * Only JPEG, PNG, TIFF and Nikon NEF qualify; the other RAW types and null give false.
 */
public static boolean shouldMakeThumb(MimeType mimeType) {
    return IMAGE_JPEG.equals(mimeType)
    		|| IMAGE_PNG.equals(mimeType)
    		|| IMAGE_TIFF.equals(mimeType)
    		|| IMAGE_X_NIKON_NEF.equals(mimeType);
}

public static MimeType getMimeTypeFromPath(Path path) {
    MimeType mimeType = null;
    // Splits at the last dot: "photo.JPG" gives "JPG" and IMAGE_JPEG, "a.tar.gz" looks up "gz" and
    // gets null, ".png" gives IMAGE_PNG, and a name without a dot returns null.
    int extentionSeparatorIndex = path.getName().lastIndexOf(DOT);
    if (extentionSeparatorIndex > -1) { // -1 == no extention
      String extention = path.getName().substring(extentionSeparatorIndex + ONE);
      if (extention != null) {
        extention = extention.trim();
      }
      else {
        extention = null;
      }
      // A name ending in a dot, such as "notes.", leaves an empty or blank extension and returns
      // null without a lookup.
      if (extention != null && extention.length() > ZERO) {
        mimeType = MimeType.fromExtentions(extention);
      }
    }
    return mimeType;
  }

}
