package se.drarefen.base.downloadbase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class DownloadIndex {
	// Reads the first line of the downloaded file and deletes the file afterwards.
	private static String readFirstLine(
			DownloadService.DownloadJob arg8) {
		String v2;
		BufferedReader v1 = null;
		InputStream v3 = null;
		// An extraConsumed request is read from plrFileName(fileName) instead of fileName; only
		// the file read here is deleted.
		String v0 = arg8.extraConsumed ? DownloadService
				.plrFileName(arg8.fileName)
				: arg8.fileName;
		File v4 = new File(v0);
		try {
			v3 = new FileInputStream(v4);
			// latin1 maps every byte to one char, so decoding cannot fail on any input.
			v1 = new BufferedReader(new InputStreamReader(v3, "latin1"), 200);
			v2 = v1.readLine();
		} catch (IOException v6) {
			v2 = null;
		} finally {
			if (v1 != null) {
				try {
					v1.close();
				} catch (IOException v6_1) {
				}
			}
			if (v3 != null) {
				try {
					v3.close();
				} catch (IOException v6_2) {
				}
			}
			// The file is deleted even when reading failed; the result is null on an IOException
			// or an empty file.
			v4.delete();
		}
		return ((String) v2);
	}

	protected final DownloadManager owner;
	protected final File propertiesFile;
	protected final Properties properties;
	protected int count;
	protected boolean dirty;
	protected boolean changed;
	protected boolean versionOk;

	public DownloadIndex(DownloadManager dm) {
		super();
		this.owner = dm;
		this.propertiesFile = new File(dm.dir, "main.properties");
		this.properties = DownloadManager.loadProperties(this.propertiesFile);
		String v0 = this.properties.getProperty("count", "0");
		// A missing count is 0; a non-numeric value makes the constructor throw
		// NumberFormatException.
		this.count = Integer.parseInt(v0);
		this.dirty = false;
		this.changed = false;
		this.versionOk = false;
	}

	// Accepts only a "v=3" version line; a missing line (null, from an empty file) is rejected.
	private  boolean checkVersion(String arg2) {
		boolean v0;
		// versionOk is set as a side effect, so a rejected line also clears an earlier acceptance.
		if (arg2 != null && arg2.startsWith("v=")) {
			String v1 = arg2.substring(2);
			if (Integer.parseInt(v1) == 3) {
				this.versionOk = true;
				v0 = true;
				return v0;
			}

			this.versionOk = false;
			v0 = false;
		} else {
			this.versionOk = false;
			v0 = false;
		}

		return v0;
	}

	public final void save() throws IOException {
		// count is always copied into properties, but the file is written only when dirty, and
		// dirty is never cleared here, so every later save writes again.
		this.properties.setProperty("count", String.valueOf(this.count));
		if (this.dirty) {
			DownloadManager.storeProperties(this.properties,
					this.propertiesFile);
		}

	}

	public final void addDownload(String arg7, String arg8,
			String arg9) {
		Game v0;
		// A new id gets count + 1; an existing entry that is not built in keeps its own version
		// unless it is -1. Example: count 7 and an unknown id give version 8.
		int v2 = this.count + 1;
		String v3 = arg8;
		// 47 is '/', so only the last path segment is stored.
		int v1 = arg8.lastIndexOf(47);
		if (v1 >= 0) {
			v3 = arg8.substring(v1 + 1);
		}

		Game v1_1 = this.owner.games.get(arg7);
		int v4;
		if (v1_1 != null) {
			if (!v1_1.isBuiltIn()) {
				v4 = v1_1.getVersion();
				if (v4 != -1) {
					v2 = v4;
				}
			}

			v1_1.reset(null, v3, v2);
			v0 = v1_1;
		} else {
			v0 = new Game(arg7, null, v3, false, 12, v2, null);
		}

		try {
			HashMap v5 = new HashMap();
			// loadVariants runs before games is touched, so an IOException there leaves the map
			// as it was.
			GameVariant[] v1_2 = this.owner.loadVariants(
					null, v0, arg9, ((HashMap) v5));
			Map v4_1 = this.owner.games;
			v4_1.put(arg7, v0);
			this.owner.attachVariants(v1_2, ((HashMap) v5), true);
			DownloadManager.writeGame(this.properties, v0);
			// count only grows, so keeping an older version never lowers it.
			if (v2 > this.count) {
				this.count = v2;
			}

			if (!this.dirty) {
				this.dirty = true;
			}
		} catch (IOException v6) {
			File v1_3 = new File(this.owner.dir, v3);
			v1_3.delete();
		}
	}

	public final void handleRequest(
			DownloadService.DownloadJob arg13, String arg14) {
		Game v3 = null;
		int v1 = 0;
		if (arg13.id.equals("se.drarefen.alfagrid.LIST")) {
			this.owner.markScanned();
			String v7 = arg13.fileName;
			String v8 = arg13.lang;
			InputStream v4 = null;
			BufferedReader v0 = null;
			File v5 = new File(v7);
			try {
				v4 = new FileInputStream(v5);
				v0 = new BufferedReader(new InputStreamReader(v4, "latin1"), 8192);
				// New ids get consecutive versions from count: with count 7 and two new ids they
				// get 8 and 9, and count becomes 9.
				int v6 = this.count;
				// A version line, then one '|'-separated entry of 3 or 4 fields per line.
				if (checkVersion(v0.readLine())) {
					while (true) {
						String v2 = v0.readLine();
						if (v2 == null) {
							break;
						}

						String[] v10 = v2.split("\\|");
						int v11 = v10.length;
						int v2_6;
						// Lines with another field count, or an empty first, second or third
						// field, are skipped.
						if (v11 != 3 && v11 != 4) {
							v3 = null;
						} else {
							if (v10[0].length() <= 0) {
								v3 = null;
							} else if (v10[1].length() <= 0) {
								v3 = null;
							} else if (v10[2].length() <= 0) {
								v3 = null;
							} else {
								v2_6 = Integer.parseInt(v10[2]);
								v3 = new Game(v10[0],
										DownloadManager.buildGetUri(
												this.owner.lang, v10[0]), v2_6);
								// The name is stored under the request's language.
								v3.setLocalizedName(v8, v10[1]);
								if (v11 > 3 && v10[3].length() > 0) {
									v3.setTitle(v10[3]);
								}
							}
						}

						if (v3 == null) {
							continue;
						}

						Game v2_1 = this.owner.games.get(v3
								.getId());
						if (v2_1 == null) {
							Map v2_2 = this.owner.games;
							String v9 = v3.getId();
							v2_2.put(v9, v3);
							v6 += 1;
							v3.setVersion(v6);
							// count follows at once, so a read error later in the file cannot leave
							// this version to be given out again.
							this.count = v6;
							DownloadManager.writeGame(this.properties, v3);
							if (!this.dirty) {
								this.dirty = true;
							}

							if (!this.changed) {
								this.changed = true;
							}

							if (v1 == 0) {
								v1 = 1;
							}

						} else {
						    // An existing entry is written back only when mergeFrom reports a
						    // change.
						    boolean v2_3 = v2_1.mergeFrom(v3);

							if (v2_3) {
								DownloadManager.writeGame(this.properties, v2_1);
								if (!this.dirty) {
									this.dirty = true;
								}

								if (!this.changed) {
									this.changed = true;
								}

							}
						}
				    }

					// count is written back only when at least one new id was added.
					if (v1 == 1) {
						this.count = v6;

					}
				}
			} catch (IOException v2_4) {
			} finally {
				if (v0 != null) {
					try {
						v0.close();
					} catch (IOException v2_5) {
					}
				}
				if (v4 != null) {
					try {
						v4.close();
					} catch (IOException v2_5) {
					}
				}

				// The list file is deleted whether or not the version line was accepted.
				v5.delete();
			}

		} else if (arg13.operation != 2) {
			v1 = 1;
			// A text/plain result without extraConsumed is only a version reply: its file is read
			// and deleted, and no game is registered.
			if (arg13.resultPath != null && arg13.resultPath.equals(
					"text/plain")) {
				String v0_1 = DownloadIndex.readFirstLine(arg13);
				if (!arg13.extraConsumed) {
					checkVersion(v0_1);
					v1 = 0;
				}
			}

			// Any other result is registered the same way as addDownload, with the request uri.
			if (v1 != 0) {
				this.versionOk = true;
				String v0_2 = arg13.fileName;
				int v2_6 = this.count + 1;
				String v7_1 = v0_2;
				int v4_1 = v0_2.lastIndexOf(47);
				if (v4_1 >= 0) {
					v7_1 = v0_2.substring(v4_1 + 1);
				}

				Game v0_3 = this.owner.games.get(arg13.id);
				if (v0_3 != null) {
					if (!v0_3.isBuiltIn()) {
						v4_1 = v0_3.getVersion();
						if (v4_1 != -1) {
							v2_6 = v4_1;
						}
					}

					v0_3.reset(arg13.uri, v7_1, v2_6);
					v3 = v0_3;
				}
				else {
				    v3 = new Game(arg13.id,
							arg13.uri, v7_1, false, 0, v2_6, ((String) null));
				}

				try {
					HashMap v4_2 = new HashMap();
					GameVariant[] v0_4 = this.owner
							.loadVariants(null, v3, arg14,
									((HashMap) v4_2));
					Map v5_1 = this.owner.games;
					v5_1.put(arg13.id, v3);
					this.owner.attachVariants(v0_4, ((HashMap) v4_2),
							true);
					DownloadManager.writeGame(this.properties, v3);
					if (v2_6 > this.count) {
						this.count = v2_6;
					}

					if (!this.dirty) {
						this.dirty = true;
					}
				} catch (IOException v0_5) {
					File v1_1 = new File(arg13.fileName);
					v1_1.delete();
				}

			}
		}
		else {
		    // Operation 2 registers nothing; the file is just deleted.
		    this.versionOk = true;
			new File(arg13.fileName).delete();
		}

	}

	public final void add(Game arg1) {
		DownloadManager.writeGame(this.properties, arg1);
		if (!this.dirty) {
			this.dirty = true;
		}
	}

	public final void saveGameGroup(Game arg5) {
        String v1 = arg5.getId();
		arg5.writeNames(this.properties, "gamegroup", v1);
	}

	public final boolean isChanged() {
		return this.changed;
	}

	public final  boolean purgeEntry(Game arg2) {
		// Only the filename property is updated and the game stays in games; dirty is set only
		// when removeKeys returns true.
		boolean v0 = DownloadManager.removeKeys(this.properties,
				"filename", arg2.getId(), false);
		arg2.setInstalled(this.isChanged());
        arg2.variants.clear();
		if (v0 && !this.dirty) {
			this.dirty = true;
		}

		return v0;
	}

	protected final boolean removeEntry(Game arg5) {
		String v1 = arg5.getId();
		boolean v0 = DownloadManager.removeKeys(this.properties,
				"filename", v1, false);
		// The other properties are updated only if the filename update returned true; the game
		// leaves games either way.
		if (v0) {
			// The group id property is keyed by the version number, not by the game id.
			DownloadManager.removeKeys(this.properties, "gamegroupid", String
					.valueOf(arg5.getVersion()), false);
			DownloadManager.removeKeys(this.properties, "gamegroup",
					v1, false);
			DownloadManager.removeKeys(this.properties,
					"gamegroupflags", v1, false);
			DownloadManager.removeKeys(this.properties, "name", v1,
					true);
			if (!this.dirty) {
				this.dirty = true;
			}

		}

		arg5.setHidden(this.isChanged());
		this.owner.games.remove(v1);

		return v0;
	}
}
