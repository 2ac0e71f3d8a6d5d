/*
 * Runs one FileDownloader.download call for the DownloadJob given at construction, on its own
 * thread once start is called.
 */
package com.brisaria.ITCloyalty.singlethreadholder;

import com.brisaria.ITCloyalty.app.DownloadJob;
import com.brisaria.ITCloyalty.app.FileDownloader;

public class MultiFileDownloader extends Thread{
	
	private DownloadJob downloadRequest = null;
	
	public MultiFileDownloader(DownloadJob downloadRequest){
		this.downloadRequest = downloadRequest;
	}
	
		@Override
		public void run() {
			FileDownloader.download(downloadRequest);
		}

}
