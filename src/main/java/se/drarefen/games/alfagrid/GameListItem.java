/*
 * A download entry whose URL and file name come from the game option's group id and game name, or
 * from inherited fields when the option is null.
 */
package se.drarefen.games.alfagrid;

import se.drarefen.base.downloadbase.DownloadInfo;

public final class GameListItem extends DownloadInfo
{
	final GameListActivity.GameOptions entry;

	public GameListItem( GameListActivity.GameOptions gameOption )
	{
		this.entry = gameOption;
	}

	@Override
	public final String getUrl()
	{
		return entry != null ? entry.groupId : url;
	}

	@Override
	public final String getFileName()
	{
		return entry != null ? entry.gameName : fileName;
	}
}
