/*
 * Immutable image loader settings, created only through Builder. Fields the builder never sets
 * stay at 0, false or null. The fields are package-visible, and ImageLoader reads them directly. A
 * memoryCacheSize of 0 tells ImageLoader to use one eighth of the heap.
 */
package com.belbeza.lucid.mobile.app.image.loader;

public final class ImageLoaderConfig {

	final int memoryCacheSize;
	final boolean cacheMultipleImageSizesInMemory;
	final boolean resetViewBeforeLoading;
	final boolean useExpansionFile;
	final String expansionPrefix;
	

	
	public static class Builder {

		private int memoryCacheSize;
		private boolean cacheMultipleImageSizesInMemory;
		private boolean resetViewBeforeLoading;
		private boolean useExpansionFile;
		private String expansionPrefix;
		

		public Builder cacheMultipleImageSizesInMemory(boolean valueBoolean) {
			cacheMultipleImageSizesInMemory = valueBoolean;
			return this;
		}

		public Builder memoryCacheSize(int value) {
			// Rejects 0 and negative values, so 0 in a built config can only mean the size was
			// never set.
			if( value <= 0 ){
				throw new IllegalArgumentException("invalid memoryCacheSize, value must be > 0");
			}
			memoryCacheSize = value;
			return this;
		}

		public Builder resetViewBeforeLoading(boolean valueBoolean) {
			resetViewBeforeLoading = valueBoolean;
			return this;
		}

		public Builder useExpansionFile(boolean valueBoolean) {
			useExpansionFile = valueBoolean;
			return this;
		}		
		
		public Builder expansionPrefix(String valueString) {
			expansionPrefix = valueString;
			return this;
		}			
		
		/**
		 * Each call returns a new config holding the builder's current values, so one builder can
		 * produce several configs.
		 */
		public ImageLoaderConfig build() {
			return new ImageLoaderConfig(this);
		}		
		
	}


	private ImageLoaderConfig(Builder builder) {
		memoryCacheSize = builder.memoryCacheSize;
		cacheMultipleImageSizesInMemory = builder.cacheMultipleImageSizesInMemory;
		resetViewBeforeLoading = builder.resetViewBeforeLoading;
		useExpansionFile = builder.useExpansionFile;
		expansionPrefix = builder.expansionPrefix;
	}
	

	public boolean getResetViewBeforeLoading(){
		return(resetViewBeforeLoading);
	}	
	
	
	@Override
	public String toString(){
		String resetViewBeforeLoadingText = "resetViewBeforeLoading="+resetViewBeforeLoading;
		String useExpansionFileText = ",useExpansionFile="+useExpansionFile;
		String expansionPrefixText = ",expansionPrefix="+expansionPrefix;
		return( resetViewBeforeLoadingText+useExpansionFileText+expansionPrefixText );
	}
	
}
