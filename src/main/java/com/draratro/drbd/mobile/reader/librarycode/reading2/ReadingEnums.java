/*
 * Groups the enumerations the reader uses for document formats, rendering engines, DRM schemes,
 * and layout and display settings. DocumentType, DRMType and MaskLifeTime each carry a string per
 * constant and offer a static lookup. That lookup scans values() in declaration order, returns the
 * first match, and falls back to a fixed default constant when the input is null or nothing
 * matches. DocumentType, DocumentEngine and DRMType expose their strings through getters, and
 * PagesVisibleEnum maps each constant to a page count.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2;

import com.draratro.drbd.mobile.reader.librarycode.reading2.utils.FileNameUtils;

public final class ReadingEnums {
	public static enum DocumentType {
        /**
         * Each constant pairs a file extension, matched by getTypeFromFileName, with a MIME type,
         * matched by getTypeFromMime and returned by getMimeType.
         */
        EPUB("epub", "application/epub+zip"),
        PDF("pdf", "application/pdf"),
        XMDF("zbf", "application/xmdf"),
        DOTBOOK("book", "application/x-dotbook"),
        MNB("mnh", "application/vnd.sony.mnb"),
        CBZ("cbz", "application/cbz"),
        ZIP("zip", "application/zip"),
        /**
         * UNKNOWN is the result both lookups give when the input is null or no other constant
         * matches.
         */
        UNKNOWN("", "unknown");

        private DocumentType(String fileExtension, String mimeType) {
            this.fileExtension = fileExtension;
            this.mimeType = mimeType;
        }

        private String fileExtension;

        public String getFileExtension() {
            return this.fileExtension;
        }

        private String mimeType;

        public String getMimeType() {
            return this.mimeType;
        }

        /**
         * Takes the extension from FileNameUtils and compares it case-insensitively, so an
         * extension returned as "PDF" still resolves to PDF. A null name or a null extension
         * returns UNKNOWN without scanning the constants.
         */
        public static DocumentType getTypeFromFileName(final String fileName) {
            if(fileName != null) {
                String fileExtension = FileNameUtils.getFileExtension(fileName);
                if(fileExtension != null) {
                    for(DocumentType type : DocumentType.values()) {
                        if(type.fileExtension.equalsIgnoreCase(fileExtension)) {
                            return type;
                        }
                    }
                }
            }
            return DocumentType.UNKNOWN;
        }

        /**
         * Unlike the file-name lookup, this comparison is exact and case-sensitive, so
         * "Application/PDF" yields UNKNOWN rather than PDF.
         */
        public static DocumentType getTypeFromMime(final String mime) {
            if(mime != null) {
                for(DocumentType type : DocumentType.values()) {
                    if (type.mimeType.equals(mime)) {
                        return type;
                    }
                }
            }
            return DocumentType.UNKNOWN;
        }
    }
    
    public static enum DocumentFunctionEnum {
        Search,
        Toc,
        InternalLink,
        PageCount
    }

	public static enum DocumentEngine {
		Default(""),
		/**
		 * Webkit_EPUB2 and Webkit_EPUB3 share the same type string, so getType alone cannot tell
		 * the two engines apart.
		 */
		Webkit_EPUB2("application/epub+zip; plugin=webkit"),
		Webkit_EPUB3("application/epub+zip; plugin=webkit"),
		FSK_XMDF("application/xmdf"),
        FSK_DOTBOOK("application/x-dotbook"),
        CBZ("application/cbz"),
        ZIP("application/zip");

		private DocumentEngine(String type) {
			this.type = type;
		}

		private String type;

		public String getType() {
			return this.type;
		}
	}
	
    public static enum DRMType {
        Marlin("application/vnd.marlin.drm.actiontoken+xml"),
        None("");

        private DRMType(String mimeType) {
            this.mimeType = mimeType;
        }

        private String mimeType;

        public String getMimeType() {
            return this.mimeType;
        }

        /**
         * Exact, case-sensitive match on the DRM MIME type. A null or unrecognized value returns
         * None, so an unknown DRM type reads the same as no DRM.
         */
        public static DRMType getTypeFromMime(final String mime) {
            if(mime != null) {
                for(DRMType type : DRMType.values()) {
                    if(type.mimeType.equals(mime)) {
                        return type;
                    }
                }
            }
            return DRMType.None;
        }
    }

    public static enum DocumentConfiguration {
        Graphic,
        Text
    }

    public static enum ContentOrientationEnum {
        None,
        Landscape,
        Portrait
    }

    public static enum ContentLayoutEnum {
        Fixed,
        Reflow
    }

    public static enum ContentSpreadEnum {
        Full,
        Double,
        Auto
    }

	public static enum OrientationEnum {
        Portrait,
		Landscape,
        Auto,
	}

    public static enum ScreenOrientationEnum {
        Auto,
        Landscape,
        Portrait,
        LandscapeReverse,
        PortraitReverse,
    }

	public static enum MaskLifeTime {
		Forever("Forever"), UntilClose("UntilClose");
		
		private String label;
		private MaskLifeTime(String label) {
			this.label = label;
		}
		
		/**
		 * Matches labels case-insensitively, so "untilclose" gives UntilClose. Null or any other
		 * text, such as "session", falls back to Forever.
		 */
		public static MaskLifeTime parseLifetime(String lifetime) {
			if(lifetime != null) {
				for(MaskLifeTime life : MaskLifeTime.values()) {
					if(life.label.equalsIgnoreCase(lifetime)) {
						return life;
					}
				}
			}
			return Forever;
		}		
	}

	public static enum TextAlignmentEnum {
		Default,
		Left,
		Center,
		Right,
        Justify
	}
	
	public static enum LineHeightEnum {
        Tight,
        Default,
        Loose
    }

    public static enum MarginsEnum {
        Narrow,
        Default,
        Wide
    }

    public static enum PageFlowEnum {
        Auto,
        LeftToRight,
        RightToLeft
    }
	
	public static enum PagesVisibleEnum {
		/**
		 * The int is the number of pages shown side by side, and getValue returns it.
		 */
		One(1),
		Two(2);
		
		private final int value;
		private PagesVisibleEnum(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return this.value;
		}
	}

	// a text document can be vertical, horizontal or mixed
	public static enum TextOrientationEnum {
        Vertical,
		Horizontal,
        Mixed
	}

    // the orientation of the document's pages
	public static enum PageOrientationEnum {
        Horizontal,
        Vertical
	}

    public static enum PageShiftEnum {
        Off,
        On
    }

    // how should the comic book be displayed?
    public static enum ComicViewEnum {
        Normal,
        Zoomed
    }

    public static enum ReaderKitPageTransitionEnum {
        None,
        Slide,
        Peel,
        NoneGl,
        SlideGl,
        PeelGl,
        Scroll,
        VScroll
    }

    public static enum PageTransitionEnum {
        None,
        Crossfade,
        PagePeel,
        Slide
    }

    public static enum PageTransitionDirectionEnum {
        Horizontal,
        Vertical
    }
	
   // reading mode of the reader
    public static enum ReadingModeEnum {
        Reading,
        Navigation,
        TextSelection,
        Zoom
    }

    public static enum TextType {
        Word,
        Character
    }

    public static enum TouchRegionEnum {
        Left,
        Middle,
        Right,
        Top,
        Bottom
    }

    public static enum SettingEnum {
        ComicView,
        FontScale,
        FontScaleArray,
        HighlightColor,
        PageFlow,
        PageMargins,
        PageOrientation,
        PageShift,
        PageTransition,
        PageTransitionDirection,
        PagesVisible,
        ScreenOrientation,
        SearchHighlightColor,
        LinkHighlightColor,
        SelectionColor,
        OrientationHint,
        SelectionStartHandleHorizontal,
        SelectionEndHandleHorizontal,
        SelectionStartHandleVertical,
        SelectionEndHandleVertical,
        SelectionMagnifierHorizontal,
        SelectionMagnifierVertical,
        TextAlignment,
        Margins,
        MarginValues,
        LineHeight,
        PageTheme
    }
}
