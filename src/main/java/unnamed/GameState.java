/*
 * Holds the shared quest state in one static instance: the quest list, records of handed-in quests
 * keyed by coordinate string, the tracked quest, and a cached display of its title and progress
 * lines. Producers queue progress and finish entries through addProgressEvent and addStateChange.
 * applyPendingUpdates later drains both queues, each under its own lock. Changes to the tracked
 * quest are flagged under activeLock so writeActiveQuest reports each change once. Dispatchers,
 * counters and removal methods change quests and then call GameClient.syncState. collectRewards
 * decides which quest can be handed in at a place and makes at most one hand-in request.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class GameState
{
	/**
	 * Created once in the static initializer; static helpers such as removeQuest and
	 * hasActiveQuest act on it.
	 */
	public static final GameState instance;
	/**
	 * RuleSet entries as read by readQuests; removeQuest and collectRewards address them by index.
	 */
	public Vector quests;
	/**
	 * Maps a formatCoords string to a NamedPosition; filled by readRecords and by a successful
	 * hand-in in collectRewards, and read by findRecord.
	 */
	public Hashtable questRecords;
	/**
	 * Tracked quest, or null; its header feeds the cached title and lines below.
	 */
	public RuleSet activeQuest;
	/**
	 * Guards activeChanged and pendingQuest together; setActiveQuest writes both and
	 * writeActiveQuest consumes them.
	 */
	public final Object /* @sync_handle */ activeLock;
	public boolean activeChanged;

	/**
	 * Quest to report on the next writeActiveQuest; null reports that tracking was cleared.
	 */
	public RuleSet pendingQuest;
	/**
	 * Set by requestRefresh and consumed by refreshIfPending.
	 */
	private boolean refreshPending;

	/**
	 * Rebuilt by updateActiveTitle; after each rebuild it is non-null only while a quest is
	 * tracked and holds at most 16 characters.
	 */
	public String activeTitle;
	public String[] activeLines;
	/**
	 * Widest of the title and line widths, floored at 4 whenever it is recomputed.
	 */
	public int maxLineWidth;

	public int titleWidth;
	/**
	 * Pixel widths from GameClient.chatFont, index-parallel to activeLines.
	 */
	public int[] lineWidths;

	/**
	 * Filled by addProgressEvent and emptied by applyPendingUpdates; the Vector itself is the
	 * lock.
	 */
	private final Vector /* @sync_handle */ pendingProgress;
	private final Vector /* @sync_handle */ pendingFinishes;

	public GameState()
	{
		this.quests = new Vector();
		this.questRecords = new Hashtable();
		this.activeQuest = null;
		this.activeLock = new Object();
		this.activeChanged = false;
		this.pendingQuest = null;
		this.refreshPending = false;
		this.activeTitle = null;
		this.activeLines = null;
		this.maxLineWidth = 0;
		this.titleWidth = 0;
		this.lineWidths = null;
		this.pendingProgress = new Vector();
		this.pendingFinishes = new Vector();
	}

	/**
	 * Returns null when no record exists for the query's coordinate key.
	 */
	public final NamedPosition findRecord( NamedPosition position )
	{
		return ( NamedPosition )this.questRecords.get( position.formatCoords() );
	}

	/**
	 * Only queues the update; it takes effect on the next applyPendingUpdates call.
	 */
	public final void addProgressEvent( DataBundle update )
	{
		synchronized( this.pendingProgress )
		{
			this.pendingProgress.addElement( update );
		}
	}

	/**
	 * Progress updates are applied oldest-first, so if two hit one quest, the newer one wins.
	 * Finish entries are drained newest-first. Only finish entries make this return true.
	 */
	public final boolean applyPendingUpdates( Strategy strategy )
	{
		boolean changed = false;
		synchronized( this.pendingProgress )
		{
			for( int i = 0; i < this.pendingProgress.size(); ++i )
			{
				// The quest is found by header position; updates for quests no longer in the list
				// are dropped silently.
				DataBundle DataBundle = ( DataBundle )this.pendingProgress.elementAt( i );
				final RuleSet RuleSet;
				if( ( RuleSet = this.findQuestFor( DataBundle.header ) ) != null )
				{
					RuleSet.status = DataBundle.body;
					if( RuleSet == this.activeQuest )
					{
						// Rebuilds the cached lines at once so the tracked quest shows its new
						// status.
						this.updateActiveTitle( strategy );
					}
				}
			}
			// Emptied inside the same lock, so a producer blocked in addProgressEvent adds only
			// after the clear, and no queued entry is discarded unseen.
			this.pendingProgress.removeAllElements();
		}
		synchronized( this.pendingFinishes )
		{
			for( int i = this.pendingFinishes.size() - 1; i >= 0; --i )
			{
				StreamedEntry besEntry = ( StreamedEntry )this.pendingFinishes.elementAt( i );
				final RuleSet RuleSet;
				// Finish entries reach only boss quests, matched by status slot.
				if( ( RuleSet = this.findQuestById( besEntry.id ) ) != null )
				{
					RuleSet.options = besEntry.body;
					// Targets are recomputed only when map, enemy and player data are all loaded;
					// otherwise only the options change.
					if( GameClient.mapData != null && GameClient.enemyData != null && GameClient.player != null )
					{
						RuleSet.computeTargets( GameClient.mapData, GameClient.enemyData, GameClient.player );
					}
					changed = true;
				}
			}
			this.pendingFinishes.removeAllElements();
		}
		return changed;
	}

	/**
	 * Only queues the entry; see applyPendingUpdates.
	 */
	public final void addStateChange( StreamedEntry besEntry )
	{
		synchronized( this.pendingFinishes )
		{
			this.pendingFinishes.addElement( besEntry );
		}
	}

	/**
	 * Offers the event to every quest without stopping at the first match, so one event can
	 * advance several quests. syncState runs once if any quest accepted it.
	 */
	public final boolean dispatchStart( String s, short id, String s2 )
	{
		boolean changed = false;
		for( int i = 0; i < this.quests.size(); ++i )
		{
			final RuleSet RuleSet;
			if( ( RuleSet = ( RuleSet )this.quests.elementAt( i ) ).addSecondary( s, id, s2 ) )
			{
				changed = true;
			}
		}
		if( changed )
		{
			GameClient.syncState( true );
		}
		return changed;
	}

	/**
	 * Same pattern as dispatchStart, through addPrimary.
	 */
	public final boolean dispatchProgress( String s, short id, String s2 )
	{
		boolean changed = false;
		for( int i = 0; i < this.quests.size(); ++i )
		{
			final RuleSet RuleSet;
			if( ( RuleSet = ( RuleSet )this.quests.elementAt( i ) ).addPrimary( s, id, s2 ) )
			{
				changed = true;
			}
		}
		if( changed )
		{
			GameClient.syncState( true );
		}
		return changed;
	}

	/**
	 * Same pattern as dispatchStart, through addTertiary.
	 */
	public final boolean dispatchComplete( String s, short id, String s2 )
	{
		boolean changed = false;
		for( int i = 0; i < this.quests.size(); ++i )
		{
			final RuleSet RuleSet;
			if( ( RuleSet = ( RuleSet )this.quests.elementAt( i ) ).addTertiary( s, id, s2 ) )
			{
				changed = true;
			}
		}
		if( changed )
		{
			GameClient.syncState( true );
		}
		return changed;
	}

	/**
	 * Advances only when the completed quest is the active one (same position). The
	 * first eligible quest is chosen. Otherwise the last quest with the highest minU is chosen,
	 * since ties go to the later one. A non-empty list always yields a choice, so refreshActive
	 * here only clears the display.
	 */
	private void advanceToNextQuest( RuleSet completed )
	{
		if( completed == null || this.activeQuest == null )
		{
			return;
		}
		final RuleSet RuleSet;
		if( !( RuleSet = this.activeQuest ).header.matches( completed.header ) )
		{
			return;
		}
		// Tracking is cleared before the search, so an empty list leaves activeQuest null for
		// refreshActive below.
		this.activeQuest = null;
		RuleSet eligible = null;
		for( int i = 0; i < this.quests.size(); ++i )
		{
			final RuleSet RuleSet2;
			if( ( RuleSet2 = ( RuleSet )this.quests.elementAt( i ) ).header.isEligible( GameClient.player, RuleSet2 ) )
			{
				eligible = RuleSet2;
				break;
			}
			// Example: with minU values 3, 5, 5 and none eligible, the third quest is chosen
			// because of the >= test.
			if( eligible == null || RuleSet2.header.minU >= eligible.header.minU )
			{
				eligible = RuleSet2;
			}
		}
		if( eligible != null )
		{
			this.setActiveQuest( eligible );
			return;
		}
		this.refreshActive( GameClient.player );
	}

	/**
	 * Passing null stops tracking without a notice, but the change is still flagged for
	 * writeActiveQuest.
	 */
	public final void setActiveQuest( RuleSet RuleSet )
	{
		if( RuleSet != null )
		{
			// The notice is the quest title followed by a fixed suffix on a new line.
			Notifier.instance.showMessage( new StringBuffer().append( RuleSet.header.title ).append( "\n\u043e\u0442\u0441\u043b\u0435\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f" ).toString() );
		}
		this.activeQuest = RuleSet;
		// The flag and pendingQuest are set together under the lock so writeActiveQuest never sees
		// one without the other.
		synchronized( this.activeLock )
		{
			this.activeChanged = true;
			this.pendingQuest = RuleSet;
		}
		this.refreshActive( GameClient.player );
	}

	/**
	 * Writes true, then a presence flag and the header, when a change is pending, or a single
	 * false otherwise. Clearing the flag means each change is sent once. For example,
	 * setActiveQuest(null) followed by two calls writes true, false and then false.
	 */
	public final void writeActiveQuest( DataOutputStream dataOutputStream ) throws Exception
	{
		synchronized( this.activeLock )
		{
			if( this.activeChanged )
			{
				this.activeChanged = false;
				dataOutputStream.writeBoolean( true );
				if( this.pendingQuest != null )
				{
					dataOutputStream.writeBoolean( true );
					this.pendingQuest.header.writeTo( dataOutputStream );
				}
				else
				{
					dataOutputStream.writeBoolean( false );
				}
			}
			else
			{
				dataOutputStream.writeBoolean( false );
			}
		}
	}

	public final boolean isActiveChanged()
	{
		synchronized( this.activeLock )
		{
			return this.activeChanged;
		}
	}

	/**
	 * Reads a presence boolean and, if it is set, a NamedPosition; a position that matches no
	 * quest leaves tracking null.
	 */
	private void readActiveQuest( DataInputStream dataInputStream ) throws Exception
	{
		GameState instance;
		RuleSet RuleSet;
		if( dataInputStream.readBoolean() )
		{
			final NamedPosition namedPosition = new NamedPosition( dataInputStream );
			instance = this;
			RuleSet = this.findQuestFor( namedPosition );
		}
		else
		{
			instance = this;
			RuleSet = null;
		}
		instance.activeQuest = RuleSet;
		this.refreshActive( GameClient.player );
	}

	public final void readProgress( DataInputStream dataInputStream ) throws Exception
	{
		// Reads a count and lets the first min(count, quest count) quests read their tables in
		// list order. For example, count 3 with 5 quests reaches quests 0 to 2 only.
		for( short shortValue = dataInputStream.readShort(), n = 0; n < Math.min( shortValue, this.quests.size() ); ++n )
		{
			( ( RuleSet )this.quests.elementAt( n ) ).readTables( dataInputStream );
		}
	}

	/**
	 * Replaces the whole list; the active quest follows the quests in the stream and is resolved
	 * against the new list, so the order of these reads matters.
	 */
	public final void readQuests( DataInputStream dataInputStream, boolean flag ) throws Exception
	{
		this.quests.removeAllElements();
		for( short shortValue = dataInputStream.readShort(), n = 0; n < shortValue; ++n )
		{
			this.quests.addElement( new RuleSet( dataInputStream ) );
		}
		this.readActiveQuest( dataInputStream );
		GameClient.syncState( flag );
	}

	/**
	 * Replaces all records with count pairs of a UTF key and a NamedPosition.
	 */
	public final void readRecords( DataInputStream dataInputStream, boolean flag ) throws Exception
	{
		this.questRecords.clear();
		short shortValue = dataInputStream.readShort();
		for( int i = 0; i < shortValue; ++i )
		{
			this.questRecords.put( dataInputStream.readUTF(), new NamedPosition( dataInputStream ) );
		}
		GameClient.syncState( flag );
	}

	/**
	 * Linear search that returns the first quest whose header matches, or null.
	 */
	public final RuleSet findQuestFor( NamedPosition namedPosition )
	{
		for( int i = 0; i < this.quests.size(); ++i )
		{
			final RuleSet RuleSet;
			if( ( RuleSet = ( RuleSet )this.quests.elementAt( i ) ).header.matches( namedPosition ) )
			{
				return RuleSet;
			}
		}
		return null;
	}

	/**
	 * Considers only boss quests, matched by status.slot; the first match wins.
	 */
	private RuleSet findQuestById( int id )
	{
		for( int i = 0; i < this.quests.size(); ++i )
		{
			final RuleSet RuleSet;
			if( ( RuleSet = ( RuleSet )this.quests.elementAt( i ) ).header.isBoss && RuleSet.status.slot == id )
			{
				return RuleSet;
			}
		}
		return null;
	}

	/**
	 * Vector throws when n is out of range. The quest is removed before advanceToNextQuest so the
	 * search for the next tracked quest cannot pick it again.
	 */
	public static RuleSet removeQuest( int n, boolean b )
	{
		final RuleSet RuleSet = ( RuleSet )GameState.instance.quests.elementAt( n );
		GameState.instance.quests.removeElementAt( n );
		GameState.instance.advanceToNextQuest( RuleSet );
		GameClient.syncState( b );
		return RuleSet;
	}

	/**
	 * Closes every open boss quest in slot id and syncs after each one; completeReady then skips
	 * closed quests.
	 */
	public final void markReady( int id )
	{
		for( int i = 0; i < this.quests.size(); ++i )
		{
			final RuleSet RuleSet;
			if( ( RuleSet = ( RuleSet )this.quests.elementAt( i ) ).header.isBoss && !RuleSet.closed && RuleSet.status.slot == id )
			{
				RuleSet.closed = true;
				GameClient.syncState( true );
			}
		}
	}

	public final void completeReady( int id )
	{
		// Walks backwards so that removeQuest shifting later elements never skips an unvisited
		// quest.
		for( int i = this.quests.size() - 1; i >= 0; --i )
		{
			final RuleSet RuleSet;
			if( ( RuleSet = ( RuleSet )this.quests.elementAt( i ) ).header.isBoss && !RuleSet.closed && RuleSet.status.slot == id )
			{
				removeQuest( i, true );
			}
		}
	}

	/**
	 * Returns addition alone when message is null; otherwise it returns message, a blank line,
	 * then addition, so "A" and "B" give A, an empty line, then B.
	 */
	private static String joinMessages( String message, String addition )
	{
		return new StringBuffer().append( ( message != null ) ? new StringBuffer().append( message ).append( "\n\n" ).toString() : "" ).append( addition ).toString();
	}

	public final void requestRefresh()
	{
		this.refreshPending = true;
	}

	public final void refreshIfPending( TileMap tileMap, SpatialGrid spatialGrid, Strategy strategy )
	{
		if( !this.refreshPending )
		{
			return;
		}
		// The flag is cleared before refreshAll runs, so a request made during the refresh is kept
		// for the next call.
		this.refreshPending = false;
		this.refreshAll( tileMap, spatialGrid, strategy );
	}

	public final void refreshAll( TileMap tileMap, SpatialGrid spatialGrid, Strategy strategy )
	{
		// Recomputes targets of every quest, then rebuilds the tracked quest's display.
		for( int size = this.quests.size(), i = 0; i < size; ++i )
		{
			( ( RuleSet )this.quests.elementAt( i ) ).computeTargets( tileMap, spatialGrid, strategy );
		}
		this.updateActiveTitle( strategy );
	}

	/**
	 * Only rebuilds the display cache; unlike refreshAll it leaves quest targets alone.
	 */
	public final void refreshActive( Strategy activeStrategy )
	{
		this.updateActiveTitle( activeStrategy );
	}

	/**
	 * Returns -1 when nothing is tracked, the quest has no time limit, or the value exceeds 999.
	 */
	public final int getRemainingSeconds()
	{
		final RuleSet activeQuest;
		if( ( activeQuest = this.activeQuest ) != null && activeQuest.header.timeLimit > 0 )
		{
			final long n;
			// Remaining time is duration minus the time since baseTime, floored at 0 and divided
			// by 1000. For example, duration 65000 with 5000 elapsed gives 60, an overdue quest
			// gives 0, and 1200000 left gives 1200, which is reported as -1.
			if( ( n = Math.max( 0L, activeQuest.duration - ( GameUtil.frameTime - activeQuest.baseTime ) ) / 1000L ) <= 999L )
			{
				return ( int )n;
			}
			return -1;
		}
		return -1;
	}

	private void updateActiveTitle( Strategy activeStrategy )
	{
		final RuleSet activeQuest;
		if( ( activeQuest = this.activeQuest ) == null )
		{
			this.activeTitle = null;
			this.activeLines = null;
			this.lineWidths = null;
			return;
		}
		this.activeTitle = activeQuest.header.title;
		// The title is cut to 16 characters before measuring, so titleWidth matches the stored
		// text.
		if( this.activeTitle.length() > 16 )
		{
			this.activeTitle = this.activeTitle.substring( 0, 16 );
		}
		// maxLineWidth starts from the title width floored at 4 and grows with each progress line
		// below.
		this.maxLineWidth = Math.max( 4, this.titleWidth = GameClient.chatFont.stringWidth( this.activeTitle ) );
		final Vector describeProgress = activeQuest.header.describeProgress( activeStrategy, activeQuest );
		this.activeLines = new String[ describeProgress.size() ];
		this.lineWidths = new int[ describeProgress.size() ];
		for( int i = 0; i < this.activeLines.length; ++i )
		{
			this.activeLines[ i ] = ( String )describeProgress.elementAt( i );
			this.lineWidths[ i ] = GameClient.chatFont.stringWidth( this.activeLines[ i ] );
			this.maxLineWidth = Math.max( this.maxLineWidth, this.lineWidths[ i ] );
		}
	}

	/**
	 * True only while updateActiveTitle has left a title in place, that is, while a quest is
	 * tracked.
	 */
	public static boolean hasActiveQuest()
	{
		if( GameState.instance.activeTitle != null )
		{
			return true;
		}
		return false;
	}

	/**
	 * Checks the gather requirements of unmatched quests. An entry blocks when its name and item
	 * match and either its kind is -1 or the count in ids is below kind. For example, kind 5 with
	 * count 3 blocks, but count 5 does not.
	 */
	public final boolean hasBlockingCondition( String name, String itemName )
	{
		for( int size = this.quests.size(), i = 0; i < size; ++i )
		{
			final RuleSet RuleSet;
			if( !( RuleSet = ( RuleSet )this.quests.elementAt( i ) ).matched )
			{
				final StringArrayRecord[] stringArrayRecords = RuleSet.header.gatherRequirements;
				for( int j = 0; j < stringArrayRecords.length; ++j )
				{
					final StringArrayRecord blockerCond;
					if( ( blockerCond = stringArrayRecords[ j ] ).name.equals( name ) && GameUtil.containsString( blockerCond.items, itemName ) && ( RuleSet.getCount( name, RuleSet.ids ) < blockerCond.kind || blockerCond.kind == -1 ) )
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Same test as hasBlockingCondition, applied to collect requirements counted in limits.
	 */
	public final boolean hasRequirement( String name, String itemName )
	{
		for( int size = this.quests.size(), i = 0; i < size; ++i )
		{
			final RuleSet RuleSet;
			if( !( RuleSet = ( RuleSet )this.quests.elementAt( i ) ).matched )
			{
				final StringArrayRecord[] stringArrayRecords = RuleSet.header.collectRequirements;
				for( int j = 0; j < stringArrayRecords.length; ++j )
				{
					final StringArrayRecord blockerCond;
					if( ( blockerCond = stringArrayRecords[ j ] ).name.equals( name ) && GameUtil.containsString( blockerCond.items, itemName ) && ( RuleSet.getCount( name, RuleSet.limits ) < blockerCond.kind || blockerCond.kind == -1 ) )
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Gives at most one increment per quest: the first matching kill requirement wins, and an
	 * empty params list matches any item.
	 */
	public final void onItemCollected( String name, String itemName )
	{
		for( int i = 0; i < this.quests.size(); ++i )
		{
			final RuleSet RuleSet;
			final Bonus[] bonusArray = ( RuleSet = ( RuleSet )this.quests.elementAt( i ) ).header.killRequirements;
			for( int j = 0; j < bonusArray.length; ++j )
			{
				final Bonus killReq;
				if( ( killReq = bonusArray[ j ] ).key.equals( name ) && ( killReq.params.length == 0 || GameUtil.containsString( killReq.params, itemName ) ) )
				{
					RuleSet.incrementCount( name );
					GameClient.syncState( true );
					break;
				}
			}
		}
	}

	/**
	 * Finds quests that can be handed in here. Quests with a hint match by trigger group; others
	 * match by map label and tile column, and a negative col accepts only secret quests. The first
	 * quest that passes both the space check and the effect check is sent in one request,
	 * returning {status, message}. Otherwise the method returns CANT_GIVE_REWARD with a combined
	 * explanation, or NOTHING.
	 */
	public final String[] collectRewards( TileMap tileMap, int col, TriggerGroup trigger, Strategy strategy, boolean only1 ) throws Exception
	{
		final Vector vector = new Vector();
		final Vector vector2 = new Vector();
		RuleSet RuleSet2 = null;
		int n = 0;
		int n5 = Integer.MAX_VALUE;
		for( int i = 0; i < this.quests.size(); ++i )
		{
			final RuleSet RuleSet;
			final Header header = ( RuleSet = ( RuleSet )this.quests.elementAt( i ) ).header;
			if( ( RuleSet.header.hint.length() > 0 ? ( trigger != null && trigger.groupName.equals( RuleSet.header.hint ) ) : ( ( NamedPosition )RuleSet.header ).label.equals( tileMap.label ) && header != null && ( col < 0 || ( ( NamedPosition )header ).tileCol == col ) && ( col >= 0 || header.isSecret ) ) && header.isEligible( strategy, RuleSet ) )
			{
				// After a failed hand-in the quest is skipped until frameTime is 10000 past the
				// stamped expiry; a negative expiry means no failure is pending.
				if( RuleSet.expiry < 0L || GameUtil.frameTime - RuleSet.expiry >= 10000L )
				{
					final int n3;
					// The shortfall is drop cost minus free capacity, with a negative
					// capacityBonus counted as 0. For example, cost 5, limit 20, bonus -3 and 18
					// active give 5 - (20 + 0 - 18) = 3.
					if( ( n3 = header.sumDropCost() - ( strategy.getTotalLimit() + Math.max( header.capacityBonus, 0 ) - strategy.countActive() ) ) > 0 )
					{
						// With only1, only the first quest that lacks space is listed, and n5
						// tracks the smallest shortfall among the quests listed.
						if( !only1 || vector2.size() == 0 )
						{
							vector2.addElement( RuleSet );
							if( n3 < n5 )
							{
								n5 = n3;
							}
						}
					}
					else
					{
						// The hand-in proceeds when no effect is active, the quest has no heroism
						// duration, or the active effect matches; otherwise the quest is listed as
						// a mismatch.
						if( GameClient.player.effectId < 0 || header.heroismDuration <= 0L || GameClient.player.effectId == header.heroismType )
						{
							RuleSet2 = RuleSet;
							n = i;
							// Stops at the first quest that passes, so each call makes one
							// request; the lists built so far go unused because the method returns
							// after the request.
							break;
						}
						vector.addElement( RuleSet );
					}
				}
				else
				{
					System.out.println( "Skip quest finish becouse was error" );
				}
			}
		}
		if( RuleSet2 != null )
		{
			GameClient.loadingScreen.start( true );
			final Packet besPacket = new Packet();
			String s = "SUCCESS";
			String s3;
			try
			{
				// The request code carries the quest header. Reply 4141021 is followed by a
				// message and battle update data, reply 4140004 triggers the integrity-failure
				// handler, and any other reply counts as failure.
				besPacket.begin( 4141020 );
				RuleSet2.header.writeTo( besPacket.out );
				GameClient.sendRequest( besPacket );
				final int int1;
				if( ( int1 = besPacket.in.readInt() ) == 4141021 )
				{
					final String utf = besPacket.in.readUTF();
					GameClient.applyBattleUpdate( besPacket );
					// Records the hand-in under the header's coordinate key so findRecord can find
					// it; removeQuest then moves tracking on.
					this.questRecords.put( RuleSet2.header.formatCoords(), new NamedPosition( ( ( NamedPosition )RuleSet2.header ).label, ( ( NamedPosition )RuleSet2.header ).tileCol, ( ( NamedPosition )RuleSet2.header ).tileRow ) );
					removeQuest( n, true );
					s3 = utf;
				}
				else if( int1 == 4140004 )
				{
					QuestActionHandler.onIntegrityFailure();
					s = "SUCCESS_ERROR";
					s3 = "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043f\u043e\u043f\u044b\u0442\u043a\u0435 \u0441\u0434\u0430\u0442\u044c \u043a\u0432\u0435\u0441\u0442";
				}
				else
				{
					s = "SUCCESS_ERROR";
					s3 = "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043f\u043e\u043f\u044b\u0442\u043a\u0435 \u0441\u0434\u0430\u0442\u044c \u043a\u0432\u0435\u0441\u0442";
				}
			}
			catch( Exception ex2 )
			{
				s = "SUCCESS_ERROR";
				s3 = "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043f\u043e\u043f\u044b\u0442\u043a\u0435 \u0441\u0434\u0430\u0442\u044c \u043a\u0432\u0435\u0441\u0442";
			}
			// Runs on every path, including after an exception is caught above.
			LoadingScreen.releaseResources();
			// Only failure paths assign this literal, so this stamps expiry and starts the retry
			// delay checked earlier.
			if( s == "SUCCESS_ERROR" )
			{
				RuleSet2.expiry = GameUtil.frameTime;
			}
			return new String[] { s, s3 };
		}
		// No hand-in was possible: a message is built for the quests lacking space, then the
		// effect-mismatch message is appended after a blank line.
		String s4 = null;
		if( vector2.size() > 0 )
		{
			String message;
			String s2;
			final String[] array = new String[ 3 ];
			String s;
			if( vector2.size() == 1 )
			{
				final RuleSet RuleSet3 = ( RuleSet )vector2.elementAt( 0 );
				message = s4;
				s = "%\n\n\u0420\u044e\u043a\u0437\u0430\u043a \u043f\u043e\u043b\u043e\u043d, \u043d\u0443\u0436\u043d\u043e \u0435\u0449\u0435 % \u043c\u0435\u0441\u0442.\n\u0420\u0430\u0441\u0448\u0438\u0440\u0435\u043d\u0438\u0435 \u0440\u044e\u043a\u0437\u0430\u043a\u0430 \u0447\u0435\u0440\u0435\u0437 \u041c\u0415\u041d\u042e-\u0411\u041e\u041d\u0423\u0421\u042b-\u0412\u043c\u0435\u0441\u0442\u0438\u043c\u043e\u0441\u0442\u044c\n+1 \u043c\u0435\u0441\u0442\u043e \u0437\u0430 %\u027e\u027f";
				s2 = RuleSet3.header.title;
			}
			else
			{
				s2 = "";
				for( int j = 0; j < vector2.size(); ++j )
				{
					final RuleSet RuleSet4 = ( RuleSet )vector2.elementAt( j );
					s2 = new StringBuffer().append( s2 ).append( "\n" ).append( RuleSet4.header.title ).toString();
				}
				// Each title was prefixed with a newline, so substring(1) drops the leading one;
				// titles A and B give A, newline, B.
				s2 = new StringBuffer().append( s2 ).toString().substring( 1 );
				message = s4;
				s = "%\n\n\u0420\u044e\u043a\u0437\u0430\u043a \u043f\u043e\u043b\u043e\u043d, \u043d\u0443\u0436\u043d\u043e \u0435\u0449\u0435 % \u043c\u0435\u0441\u0442.\n\u0420\u0430\u0441\u0448\u0438\u0440\u0435\u043d\u0438\u0435 \u0440\u044e\u043a\u0437\u0430\u043a\u0430 \u0447\u0435\u0440\u0435\u0437 \u041c\u0415\u041d\u042e-\u0411\u041e\u041d\u0423\u0421\u042b-\u0412\u043c\u0435\u0441\u0442\u0438\u043c\u043e\u0441\u0442\u044c\n+1 \u043c\u0435\u0441\u0442\u043e \u0437\u0430 %\u027e\u027f";
			}
			// Template slots are filled in order: titles, smallest shortfall n5, then
			// GameClient.colLimit.
			array[ 0 ] = s2;
			array[ 1 ] = String.valueOf( n5 );
			array[ 2 ] = String.valueOf( GameClient.colLimit );
			s4 = joinMessages( message, GameUtil.fillPercentAll( s, array ) );
		}
		if( vector.size() > 0 )
		{
			String message2;
			String s5;
			String[] array4;
			int n6;
			int heroismType;
			// A single mismatch fills three slots: title, active effect name and the quest's
			// required effect name. Several mismatches fill two slots: joined titles and the
			// active effect name.
			if( vector.size() == 1 )
			{
				final RuleSet RuleSet5 = ( RuleSet )vector.elementAt( 0 );
				message2 = s4;
				s5 = "%\n\n\u041f\u0440\u0435\u043c\u0438\u0443\u043c \u043d\u0435 \u0441\u043e\u0432\u043f\u0430\u0434\u0430\u0435\u0442, \u0430\u043a\u0442\u0438\u0432\u0435\u043d \u0445%, \u043d\u0430\u0433\u0440\u0430\u0434\u0430 \u0445%";
				array4 = new String[ 3 ];
				array4[ 0 ] = RuleSet5.header.title;
				// Math.max keeps the item index at 0 or above.
				array4[ 1 ] = GameClient.itemNames[ Math.max( 0, GameClient.player.effectId ) ];
				n6 = 2;
				heroismType = RuleSet5.header.heroismType;
			}
			else
			{
				String s7 = "";
				for( int k = 0; k < vector.size(); ++k )
				{
					final RuleSet RuleSet6 = ( RuleSet )vector.elementAt( k );
					s7 = new StringBuffer().append( s7 ).append( "\n" ).append( RuleSet6.header.title ).toString();
				}
				message2 = s4;
				s5 = "%\n\n\u041f\u0440\u0435\u043c\u0438\u0443\u043c \u043d\u0435 \u0441\u043e\u0432\u043f\u0430\u0434\u0430\u0435\u0442, \u0430\u043a\u0442\u0438\u0432\u0435\u043d \u0445%";
				array4 = new String[ 2 ];
				array4[ 0 ] = new StringBuffer().append( s7 ).toString().substring( 1 );
				n6 = 1;
				heroismType = GameClient.player.effectId;
			}
			array4[ n6 ] = GameClient.itemNames[ Math.max( 0, heroismType ) ];
			s4 = joinMessages( message2, GameUtil.fillPercentAll( s5, array4 ) );
		}
		// s4 stays null only when both lists are empty.
		if( s4 != null )
		{
			return new String[] { "CANT_GIVE_REWARD", s4 };
		}
		return new String[] { "NOTHING", "" };
	}

	static
	{
		instance = new GameState();
	}
}
