package se.drarefen.games.alfagriddesignerlib;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.FileEntity;

import se.drarefen.base.downloadbase.DownloadTask;
import se.drarefen.games.alfagrid.PackArchiver;

/**
 * <p>
 * Represents a send operation performed by DownloadTask.
 * Posts a file in the first stage and a zip archive of the
 * source in the second stage.
 * </p>
 */
public final class UploadTask extends DownloadTask
{
	protected final String sourcePath;
	protected final boolean deleteAfter;
	protected HttpPost request;
	protected String zipPath;
	/**
	 * Stage 0 posts the file at path, stage 1 posts the zip export of sourcePath, and 2 is final.
	 */
	protected int sendStage;
	
	public UploadTask(String fileName, TaskListener listener, int flags, String source, boolean deleteSource)
	{
		super(fileName, listener, flags);
		
		sourcePath = source;
		deleteAfter = deleteSource;
		zipPath = null;
		sendStage = 0;
	}
	
	@Override
	final public HttpUriRequest createRequest(Uri finalUri)
	{
		// At stage 2 this returns the previous request, or null once onFinished() has run.
		if (sendStage == 0)
		{
			//Prepare request for connection
			request = new HttpPost(finalUri.toString());

			FileEntity fileEntity = new ProgressFileEntity(new File(path), "application/octet-stream", listener); 
			// The length is known from the file, so the body is sent with a fixed length rather
			// than chunked.
			fileEntity.setChunked(false);

			request.setEntity(fileEntity);
		}
		else if (sendStage == 1)
		{
			//Prepare request for connection
			request = new HttpPost(finalUri.toString());

			FileEntity fileEntity = new ProgressFileEntity(new File(zipPath), "application/zip", listener); 
			fileEntity.setChunked(false);

			request.setEntity(fileEntity);
		}
		return request;
	}

	/**
	 * Advances to the next stage, up to stage 2.
	 */
	@Override
	final public void begin()
	{
		// Capped at 2, so extra calls never go past the last stage.
		if (sendStage < 2)
			sendStage++;
	}
	
	/**
	 * Prepares for the current stage of sending data.
	 * In the first stage the source is exported to a temporary zip file.
	 * @param context Context for cache directory and content resolver
	 * @return true if sending can continue
	 */
	@Override
	final public boolean checkStorage(Context context) throws IOException
	{
		boolean result = false;		
		if (sendStage == 0)
		{
	    	// The temporary zip is deleted by onDone(), whether or not deleteAfter is set.
	    	File temp = File.createTempFile("ggg", ".zip", context.getCacheDir());
	    	zipPath = temp.getAbsolutePath();
	    	result = PackArchiver.exportZip(context.getContentResolver(), zipPath, sourcePath);
		}
		else if (sendStage < 2)
		{
			// Stage 1 continues only if the earlier send succeeded. Stage 2 always returns false.
			// The reply count starts again, as each stage's reply is read against its own length.
			downloaded = 0;
			result = completed;
		}
		return result;
	}
	
	/**
	 * @return true if no request is pending
	 */
	@Override
	final public boolean canStart()
	{
		// A new request can only be made after onFinished() has cleared the last one.
		return this.request == null;
	}
	
	/**
	 * Dispose the request so the same task instance
	 * can send the next stage.
	 */
	@Override
	final public void onFinished()
	{
		this.request = null;
	}
	
	@Override
	final public void onDone()
	{
		//Delete source file if flag set; the temporary zip is this task's own and goes always
		if (deleteAfter)
			new File(sourcePath).delete();
		if (zipPath != null)
		{
			File z = new File(zipPath);
			z.delete();
		}
	}
	
	/**
	 * File entity that reports upload progress to the task listener
	 * and aborts when the listener declines to continue.
	 */
	final public static class ProgressFileEntity extends FileEntity
	{
		final public TaskListener progress;
		
		public ProgressFileEntity(File file, String contentType, TaskListener taskListener)
		{
			super(file, contentType);
			progress = taskListener;
		}
	
		@Override
	    public void writeTo(OutputStream outstream) throws IOException
	    {
	        if (outstream == null) {
	            throw new IllegalArgumentException("Output stream may not be null");
	        }
	        InputStream instream = null;
	    	try
	    	{
		        instream = new FileInputStream(file);
		        
		        byte[] tmp = new byte[4096];
		        int l;
		        int counter = 0;
		        int fLength = (int) file.length();
		        while ((l = instream.read(tmp)) != -1)
		        {
		            counter += l;
		        	// counter is the cumulative byte count. It is checked before writing, so an
		        	// aborted chunk is never sent.
		        	if (!progress.checkProgress(counter, fLength))
		        	{
		        		throw new AbortException();
		        	}
		            outstream.write(tmp, 0, l);
		        }
		        outstream.flush();
	    	}
	    	finally
	    	{
	    		// Only the input stream is closed; the output stream belongs to the caller.
	    		if (instream != null)
	    			instream.close();
	    	}
	    } //writeTo()
	}
} //UploadTask
