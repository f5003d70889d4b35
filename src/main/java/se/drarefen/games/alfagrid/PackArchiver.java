/*
 * Builds zip archives from a pack file, which is itself a zip holding a main properties file. Both
 * public methods follow the same path: read the main properties, take count as the game count,
 * collect the names in use, copy those entries out of the pack, then write the properties.
 * exportZip also adds images resolved through a ContentResolver, and packArchive adds a
 * pack.properties with the game's details while holding DownloadManager.LOCK. An empty or missing
 * pack, a count of 0 or less, or an IOException gives false, deleting any output file already
 * opened; other throwables reach the caller unwrapped through sneakyThrow.
 */
package se.drarefen.games.alfagrid;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import se.drarefen.base.downloadbase.DownloadApplication;
import se.drarefen.base.downloadbase.DownloadBaseUtils;
import se.drarefen.base.downloadbase.DownloadManager;
import se.drarefen.base.downloadbase.Game;
import se.drarefen.base.downloadbase.GameVariant;

public final class PackArchiver
{
	/**
	 * For each index 1..gameCount, writes the plain image and the "r_" image when each resolves;
	 * a null Uri skips that image only.
	 */
	private static void writeImages( ContentResolver contentResolver, byte[] buffer, Properties props, int gameCount, ZipOutputStream zos, String basePackName )
			throws IOException
	{
		final DownloadBaseUtils.ScratchBuilder imageSb = new DownloadBaseUtils.ScratchBuilder( "" );
		final String imageName = imageSb.appendTemporarily( "image" );
		final DownloadBaseUtils.ScratchBuilder imageRSb = new DownloadBaseUtils.ScratchBuilder( "r_" );
		final String imageRName = imageRSb.appendTemporarily( "image" );
		for (int imgNdx = 1; imgNdx <= gameCount; ++imgNdx)
		{
			// The plain and the r_ names are resolved separately, so a game may have either, both
			// or neither.
			final Uri image = WordGameConfig.resolveImage( basePackName, imageSb, props, imgNdx );
			if (image != null)
				writeImage( image, imageName, buffer, contentResolver, zos, props, imgNdx );
			final Uri imageR = WordGameConfig.resolveImage( basePackName, imageRSb, props, imgNdx );
			if (imageR != null)
				writeImage( imageR, imageRName, buffer, contentResolver, zos, props, imgNdx );
		}
	}

	/**
	 * Copies one image into the zip under imageName, '_', the index and the MIME subtype, and
	 * records that entry name in props for the index; for type image/png and index 3 the entry
	 * ends in _3.png. Content with no type, or with a type not starting with image/, is skipped,
	 * and a Uri that cannot be opened (FileNotFoundException) is skipped silently.
	 */
	private static void writeImage( Uri image, String imageName, byte[] buffer, ContentResolver contentResolver, ZipOutputStream zos,
	                                Properties props, int imgNdx ) throws IOException
	{
		// bitmap image
		InputStream is = null;
		final String type = contentResolver.getType( image );
		try
		{
			is = contentResolver.openInputStream( image );
			final StringBuilder fileName = new StringBuilder().append( imageName ).append( '_' ).append( imgNdx ).append( '.' );
			if (type != null && type.indexOf( "image/" ) == 0)
			{
				// Drops the six characters of image/ to keep only the subtype.
				fileName.append( type.substring( 6 ) );
				ZipEntry zEntry = null;
				try
				{
					final String zipFileName = fileName.toString();
					DownloadManager.putIndexedProperty( props, imageName, zipFileName, imgNdx, null );
					zEntry = new ZipEntry( zipFileName );
					zos.putNextEntry( zEntry );
					DownloadManager.copyStream( buffer, is, zos );
					zos.closeEntry();
				}
				catch (Throwable t)
				{
					// Closes the entry left open by a failed copy, ignoring a second failure, so
					// the original error is the one rethrown.
					if (zEntry != null)
					{
						try
						{
							zos.closeEntry();
						}
						catch (IOException e)
						{
						}
					}
					throw t;
				}
			}
		}
		catch (FileNotFoundException fnfe)
		{
		}
		finally
		{
			// The input stream is closed on every path, and close errors are ignored.
			try
			{
				if (is != null)
					is.close();
			}
			catch (IOException ioe)
			{
			}
		}
	}

	// export the used entries of a pack file, its images and its configuration as a zip file
	public static boolean exportZip( ContentResolver contentResolver, String zipFile, String packFileName )
	{
		// close failures propagate unchecked, the signature declares no IOException
		try
		{
			final byte[] buffer = new byte[8192];
			final File packFile = new File( packFileName );
			OutputStream out = null;
			ZipOutputStream zos = null;

			File exportZipFile = null;
			try
			{
				// File.length() is 0 for a missing file as well as an empty one, so neither
				// creates an output.
				if (packFile.length() > 0)
				{
					exportZipFile = new File( zipFile );
					out = new FileOutputStream( exportZipFile );
					zos = new ZipOutputStream( new BufferedOutputStream( out ) );
					final Properties currentConfig = DownloadManager.loadMainProperties( packFile );
					final int gameCount = Integer.parseInt( currentConfig.getProperty( "count", "0" ) );
					if (gameCount > 0)
					{
						final HashSet<String> useNames = new HashSet<String>();
						WordGameConfig.addResourceNames( useNames, currentConfig, gameCount, -1 );
						ZipFile packZipFile = null;
						try
						{
							packZipFile = new ZipFile( packFile );
							DownloadManager.copyZipEntries( buffer, packZipFile, zos, useNames );
						}
						finally
						{
							if (packZipFile != null)
								packZipFile.close();
						}
						// Images go before the main properties because writeImage stores each
						// image's entry name in currentConfig, and the config is written only
						// after that.
						writeImages( contentResolver, buffer, currentConfig, gameCount, zos, exportZipFile.getName() );
						DownloadManager.writeMainProperties( buffer, zos, currentConfig );
						zos.close();
						// Cleared so the finally block does not close it a second time.
						zos = null;
						return true;
					}
					// A zip stream with no entries throws on close: only out is closed, and the
					// empty zip is removed.
					zos = null;
					exportZipFile.delete();
				}
				else
				{
					// no zpz, nothing to do
				}
			}
			catch (IOException e)
			{
				// On an I/O error the zip stream is closed with its error ignored, the file stream
				// is closed, and the partial zip is deleted before returning false; a failure
				// closing out still propagates.
				if (zos != null)
				{
					try
					{
						zos.close();
					}
					catch (IOException suppressedError)
					{
					}
					finally
					{
						zos = null;
					}
				}
				if (out != null)
				{
					try
					{
						out.close();
					}
					finally
					{
						out = null;
					}
				}
				if (exportZipFile != null)
					exportZipFile.delete();
			}
			finally
			{
				if (zos != null)
					zos.close();
				if (out != null)
					out.close();
			}
			return false;
		}
		catch (Throwable t)
		{
			throw sneakyThrow( t );
		}
	}

	/**
	 * Writes the pack's used entries, config and game info to archiveFile; false when the pack is
	 * empty or its count is not positive.
	 */
	public static boolean packArchive( DownloadApplication gameApp, DownloadManager downloadManager, Game game, File archiveFile )
	{
		// close failures propagate unchecked, the signature declares no IOException
		try
		{
			//noinspection UnnecessaryLabelOnBreakStatement
			labBreak:
			{
				// The pack is read from the download directory under the game's file name.
				File packFile = new File( downloadManager.getDirectory(), game.getFileName() );
				GameVariant config = gameApp.createStore( game );
				// The pack file is read and the archive written under DownloadManager.LOCK.
				synchronized (DownloadManager.LOCK)
				{
					// now pack it using the sources from DownloadManager
					OutputStream out = null;
					ZipOutputStream zos = null;
					final byte[] buffer = new byte[8192];
					try
					{
						// An empty or missing pack breaks out before any output file is opened.
						if (packFile.length() > 0)
						{
							out = new FileOutputStream( archiveFile );
							zos = new ZipOutputStream( new BufferedOutputStream( out ) );
							final Properties currentConfig = DownloadManager.loadMainProperties( packFile );
							final int gameCount = Integer.parseInt( currentConfig.getProperty( "count", "0" ) );
							if (gameCount <= 0)
							{
								// A zip stream with no entries throws on close: only out is closed, and
								// the empty file is removed.
								zos = null;
								archiveFile.delete();
								// Leaving the label releases the lock after the finally block
								// closes out, and the method returns false.
								break labBreak;
							}
							final HashSet<String> useNames = new HashSet<String>();
							// readExtras fills useNames, which then selects the entries copied
							// from the pack.
							config.readExtras( useNames, currentConfig, gameCount, -1 );

							ZipFile packZipFile = null;
							try
							{
								packZipFile = new ZipFile( packFile );
								DownloadManager.copyZipEntries( buffer, packZipFile, zos, useNames );
							}
							finally
							{
								if (packZipFile != null)
									packZipFile.close();
							}
							DownloadManager.writeMainProperties( buffer, zos, currentConfig );
						}
						else
						{
							break labBreak;
						}
						final Properties extraProps = new Properties();
						DownloadManager.writeGame( extraProps, game );
						// Game details go in a separate pack.properties entry, written after the
						// main properties.
						DownloadManager.writeEntryProperties( buffer, "pack.properties", zos, extraProps );
						zos.close();
						zos = null;
						return true;
					}
					catch (IOException e)
					{
						if (zos != null)
						{
							try
							{
								zos.close();
							}
							catch (IOException suppressedError)
							{
							}
							finally
							{
								zos = null;
							}
						}
						if (out != null)
						{
							try
							{
								out.close();
							}
							finally
							{
								out = null;
							}
						}
						if (archiveFile != null)
							archiveFile.delete();
					}
					finally
					{
						if (zos != null)
							zos.close();
						if (out != null)
							out.close();
					}
				}
			}
			return false;
		}
		catch (Throwable t)
		{
			throw sneakyThrow( t );
		}
	}

	/**
	 * Rethrows any throwable without wrapping: the cast to the type parameter is unchecked and
	 * erased, so checked exceptions pass the compiler, and callers write throw sneakyThrow(t) only
	 * to end the path.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
	{
		throw (T) thrown;
	}
}
