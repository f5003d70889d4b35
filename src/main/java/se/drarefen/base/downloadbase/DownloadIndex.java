/*
 * Keeps main.properties in the manager's directory as the persistent index of games, together with
 * a running count that gives each new game its version number. handleRequest applies a finished
 * download job in one of three ways. A job with the list id is parsed as a game list and merged
 * into the manager's games map. Other jobs register or refresh a single game and load its
 * variants, or, for operation 2, only delete their file. Changes set dirty, and save writes the
 * file only then.
 */
package se.drarefen.base.downloadbase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Properties;

public final class DownloadIndex {
	// Reads the first line of the downloaded file and deletes the file afterwards.
	private static String readFirstLine(
			DownloadService.DownloadJob job) {
		String line;
		BufferedReader reader = null;
		InputStream in = null;
		// Jobs with extraConsumed read the plrFileName form of the path instead of fileName
		// itself.
		String path = job.extraConsumed ? DownloadService
				.plrFileName(job.fileName)
				: job.fileName;
		File file = new File(path);
		try {
			in = new FileInputStream(file);
			// latin1 maps every byte to one char, so decoding never fails on arbitrary bytes.
			reader = new BufferedReader(new InputStreamReader(in, "latin1"), 200);
			line = reader.readLine();
		} catch (IOException ignored) {
			line = null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignored) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
			file.delete();
		}
		return line;
	}

	protected final DownloadManager owner;
	protected final File propertiesFile;
	protected final Properties properties;
	/**
	 * Highest version number handed out so far; a new game normally gets count + 1.
	 */
	protected int count;
	/**
	 * Set once any property changes; save writes the file only when it is set, and nothing in this
	 * class clears it.
	 */
	protected boolean dirty;
	/**
	 * Set only when a list read adds or merges a game; purgeEntry and removeEntry pass it on to
	 * the game.
	 */
	protected boolean changed;
	protected boolean versionOk;

	public DownloadIndex(DownloadManager dm) {
		super();
		this.owner = dm;
		this.propertiesFile = new File(dm.dir, "main.properties");
		this.properties = DownloadManager.loadProperties(this.propertiesFile);
		String countText = this.properties.getProperty("count", "0");
		// parseInt throws NumberFormatException if the stored count is not a number, so
		// construction stops on such a file.
		this.count = Integer.parseInt(countText);
		this.dirty = false;
		this.changed = false;
		this.versionOk = false;
	}

	// Accepts only a "v=3" version line; a missing line (null, from an empty file) is rejected.
	private  boolean checkVersion(String line) {
		boolean accepted;
		if (line != null && line.startsWith("v=")) {
			// A non-numeric suffix makes parseInt throw NumberFormatException, which is not caught
			// here.
			if (Integer.parseInt(line.substring(2)) == 3) {
				this.versionOk = true;
				accepted = true;
				return accepted;
			}

			this.versionOk = false;
			accepted = false;
		} else {
			this.versionOk = false;
			accepted = false;
		}

		return accepted;
	}

	public final void save() throws IOException {
		// count goes into the properties on every call, but the file is stored only when dirty is
		// set.
		this.properties.setProperty("count", String.valueOf(this.count));
		if (this.dirty) {
			DownloadManager.storeProperties(this.properties,
					this.propertiesFile);
		}

	}

	public final void addDownload(String id, String path,
			String lang) {
		Game game;
		// Worked example: with count 7, a new game gets version 8. An existing game that is not
		// built in keeps its own version unless that version is -1.
		int version = this.count + 1;
		String fileName = path;
		// 47 is '/', so only the last path segment is kept; for example, a/b/c.zip gives c.zip.
		int slash = path.lastIndexOf(47);
		if (slash >= 0) {
			fileName = path.substring(slash + 1);
		}

		Game existing = this.owner.games.get(id);
		int oldVersion;
		if (existing != null) {
			if (!existing.isBuiltIn()) {
				oldVersion = existing.getVersion();
				if (oldVersion != -1) {
					version = oldVersion;
				}
			}

			existing.reset(null, fileName, version);
			game = existing;
		} else {
			game = new Game(id, null, fileName, false, 12, version, null);
		}

		try {
			HashMap variantGames = new HashMap();
			// loadVariants runs before games is touched, so an IOException there leaves the map
			// as it was.
			GameVariant[] variants = this.owner.loadVariants(
					null, game, lang, variantGames);
			this.owner.games.put(id, game);
			this.owner.attachVariants(variants, variantGames, true);
			DownloadManager.writeGame(this.properties, game);
			// count only grows, so reusing an existing game's lower version leaves count as it is.
			if (version > this.count) {
				this.count = version;
			}

			if (!this.dirty) {
				this.dirty = true;
			}
		} catch (IOException ignored) {
			// A failing step deletes the file with this name in the manager's directory.
			new File(this.owner.dir, fileName).delete();
		}
	}

	public final void handleRequest(
			DownloadService.DownloadJob job, String lang) {
		Game game = null;
		int add = 0;
		// A list job's file is read as a game list and always deleted in the finally block.
		if (job.id.equals("se.drarefen.alfagrid.LIST")) {
			this.owner.markScanned();
			String listPath = job.fileName;
			String listLang = job.lang;
			InputStream in = null;
			BufferedReader reader = null;
			File listFile = new File(listPath);
			try {
				in = new FileInputStream(listFile);
				reader = new BufferedReader(new InputStreamReader(in, "latin1"), 8192);
				// version starts at count and grows by one for each new id. With count 7 and two
				// unknown ids, these get versions 8 and 9, and count ends at 9.
				int version = this.count;
				// A version line, then one '|'-separated entry of 3 or 4 fields per line.
				if (checkVersion(reader.readLine())) {
					while (true) {
						String line = reader.readLine();
						if (line == null) {
							break;
						}

						String[] fields = line.split("\\|");
						int fieldCount = fields.length;
						int flags;
						// Lines with the wrong field count or an empty one among the first three
						// fields are skipped. A non-numeric flags field makes parseInt throw
						// NumberFormatException, which the IOException handler does not catch.
						if (fieldCount != 3 && fieldCount != 4) {
							game = null;
						} else {
							if (fields[0].length() <= 0) {
								game = null;
							} else if (fields[1].length() <= 0) {
								game = null;
							} else if (fields[2].length() <= 0) {
								game = null;
							} else {
								flags = Integer.parseInt(fields[2]);
								game = new Game(fields[0],
										DownloadManager.buildGetUri(
												this.owner.serverUri, fields[0]), flags);
								game.setLocalizedName(listLang, fields[1]);
								if (fieldCount > 3 && fields[3].length() > 0) {
									game.setTitle(fields[3]);
								}
							}
						}

						if (game == null) {
							continue;
						}

						Game existing = this.owner.games.get(game
								.getId());
						if (existing == null) {
							this.owner.games.put(game.getId(), game);
							version += 1;
							game.setVersion(version);
							// count follows at once, so a read error later in the file cannot leave
							// this version to be given out again.
							this.count = version;
							DownloadManager.writeGame(this.properties, game);
							if (!this.dirty) {
								this.dirty = true;
							}

							if (!this.changed) {
								this.changed = true;
							}

							if (add == 0) {
								add = 1;
							}

						} else {
						    // An already known id keeps its entry and gets the new data merged in.
						    // The entry is rewritten only if mergeFrom reports a change.
						    boolean merged = existing.mergeFrom(game);

							if (merged) {
								DownloadManager.writeGame(this.properties, existing);
								if (!this.dirty) {
									this.dirty = true;
								}

								if (!this.changed) {
									this.changed = true;
								}

							}
						}
				    }

					if (add == 1) {
						this.count = version;

					}
				}
			} catch (IOException ignored) {
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ignored) {
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException ignored) {
					}
				}

				listFile.delete();
			}

		} else if (job.operation != 2) {
			add = 1;
			// A text/plain reply is read for its first line, which deletes that file. Without
			// extraConsumed, the line is only checked as a version and no game is added. With
			// extraConsumed, the job goes on to register job.fileName.
			if (job.resultPath != null && job.resultPath.equals(
					"text/plain")) {
				String reply = DownloadIndex.readFirstLine(job);
				if (!job.extraConsumed) {
					checkVersion(reply);
					add = 0;
				}
			}

			if (add != 0) {
				// versionOk is set here without reading any version line.
				this.versionOk = true;
				String path = job.fileName;
				int version = this.count + 1;
				String fileName = path;
				int slash = path.lastIndexOf(47);
				if (slash >= 0) {
					fileName = path.substring(slash + 1);
				}

				Game existing = this.owner.games.get(job.id);
				if (existing != null) {
					if (!existing.isBuiltIn()) {
						int oldVersion = existing.getVersion();
						if (oldVersion != -1) {
							version = oldVersion;
						}
					}

					existing.reset(job.uri, fileName, version);
					game = existing;
				}
				else {
				    game = new Game(job.id,
							job.uri, fileName, false, 0, version, null);
				}

				try {
					HashMap variantGames = new HashMap();
					GameVariant[] variants = this.owner
							.loadVariants(null, game, lang,
									variantGames);
					this.owner.games.put(job.id, game);
					this.owner.attachVariants(variants, variantGames,
							true);
					DownloadManager.writeGame(this.properties, game);
					if (version > this.count) {
						this.count = version;
					}

					if (!this.dirty) {
						this.dirty = true;
					}
				} catch (IOException ignored) {
					// This failure deletes job.fileName as given, not a file inside the manager's
					// directory as addDownload does.
					new File(job.fileName).delete();
				}

			}
		}
		else {
		    // Operation 2 jobs are not indexed: versionOk is set and the file is deleted.
		    this.versionOk = true;
			new File(job.fileName).delete();
		}

	}

	public final void add(Game game) {
		DownloadManager.writeGame(this.properties, game);
		if (!this.dirty) {
			this.dirty = true;
		}
	}

	public final void saveGameGroup(Game game) {
		// Writes the game's names under the gamegroup prefix without setting dirty. They reach
		// disk only with a later save that follows some other change.
		game.writeNames(this.properties, "gamegroup", game.getId());
	}

	public final boolean isChanged() {
		return this.changed;
	}

	public final  boolean purgeEntry(Game game) {
		// Only the filename property is updated and the game stays in games; dirty is set only
		// when removeKeys returns true.
		boolean removed = DownloadManager.removeKeys(this.properties,
				"filename", game.getId(), false);
		// The installed flag is taken from changed, not from whether the key was removed.
		game.setInstalled(this.isChanged());
        game.variants.clear();
		if (removed && !this.dirty) {
			this.dirty = true;
		}

		return removed;
	}

	/**
	 * Removes the game's filename entry and, only if that entry existed, its group, flags and name
	 * entries; the group id entry is keyed by version number. The game leaves games even when
	 * nothing was removed.
	 */
	protected final boolean removeEntry(Game game) {
		String id = game.getId();
		boolean removed = DownloadManager.removeKeys(this.properties,
				"filename", id, false);
		if (removed) {
			DownloadManager.removeKeys(this.properties, "gamegroupid", String
					.valueOf(game.getVersion()), false);
			DownloadManager.removeKeys(this.properties, "gamegroup",
					id, false);
			DownloadManager.removeKeys(this.properties,
					"gamegroupflags", id, false);
			DownloadManager.removeKeys(this.properties, "name", id,
					true);
			if (!this.dirty) {
				this.dirty = true;
			}

		}

		game.setHidden(this.isChanged());
		this.owner.games.remove(id);

		return removed;
	}
}
