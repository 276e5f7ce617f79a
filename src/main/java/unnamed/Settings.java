/*
 * Process-wide settings singleton that mostly returns fixed platform answers. mode accepts only 1,
 * feature switches return constants, and loadOffers pushes two fixed payment bundles to a
 * registered listener. paymentLock guards the listener so registration and delivery never
 * interleave.
 */
package unnamed;

import Base.FeastOfWar;

import com.welvoto.framework.NativePaymentBundle;

import javax.microedition.lcdui.Image;

public final class Settings
{
	public int mode;

	private final Object /* @sync_handle */ paymentLock;

	private FeastOfWar paymentListener;

	private static Settings instance;

	private static final Object /* @sync_handle */ instanceLock;

	public Settings()
	{
		this.mode = 1;
		this.paymentLock = new Object();
		this.paymentListener = null;
	}

	/**
	 * The fast path skips the lock once the instance exists; the second check inside the lock
	 * makes racing first callers share one instance.
	 */
	public static Settings getInstance()
	{
		if( instance != null )
		{
			return instance;
		}
		synchronized( instanceLock )
		{
			if( instance != null )
			{
				return instance;
			}
			instance = new Settings();
			return instance;
		}
	}

	/**
	 * get, current and refresh all return the same singleton.
	 */
	public static Settings get()
	{
		return getInstance();
	}

	public static Settings current()
	{
		return getInstance();
	}

	public static Settings refresh()
	{
		return getInstance();
	}

	public final void setPaymentListener( FeastOfWar paymentListener )
	{
		synchronized( paymentLock )
		{
			this.paymentListener = paymentListener;
		}
	}

	/**
	 * Only mode 1 is valid, so setMode ignores every other value.
	 */
	public static boolean isValidMode( int mode )
	{
		if( mode == 1 )
		{
			return true;
		}
		return false;
	}

	public final void setMode( int mode )
	{
		if( !isValidMode( mode ) )
		{
			return;
		}
		this.mode = mode;
	}

	public static boolean isDemo()
	{
		return false;
	}

	public static boolean isNativeHidden()
	{
		return false;
	}

	public static int defaultOffsetX()
	{
		return 0;
	}

	public static int defaultOffsetY()
	{
		return 0;
	}

	public static boolean isWebPaymentMode()
	{
		return false;
	}

	// No store to rate the game in on this platform, so the rate prompt is never offered.
	public static boolean isActive()
	{
		return false;
	}

	public static boolean isTrialBuild()
	{
		return false;
	}

	public static boolean isNativeEnabled()
	{
		return true;
	}

	/**
	 * Does nothing until setPaymentListener has supplied a listener; the callback runs while
	 * paymentLock is held.
	 */
	public final void loadOffers()
	{
		synchronized( paymentLock )
		{
			if( paymentListener == null )
			{
				return;
			}
			paymentListener.onNativePaymentsBundlesIncome( new NativePaymentBundle[] { new NativePaymentBundle( "24 \u041a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432", "\u041a\u0443\u043f\u0438\u0442\u044c 24 \u043a\u0440\u0438\u0441\u043e\u0432 \u0432 \u0438\u0433\u0440\u0435.", "33 \u0440.", 33, 24 ), new NativePaymentBundle( "48 \u041a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432", "\u041a\u0443\u043f\u0438\u0442\u044c 48 \u043a\u0440\u0438\u0441\u043e\u0432 \u0432 \u0438\u0433\u0440\u0435.", "64 \u0440.", 64, 48 ) } );
		}
	}

	public static int getRate()
	{
		return 1000;
	}

	public static int tapSlop()
	{
		return 8;
	}

	public static String deviceId()
	{
		return "J2ME";
	}

	/**
	 * Reads one pixel as packed ARGB and tests its top byte, so 0x00FFFFFF counts as transparent
	 * and 0xFF000000 does not.
	 */
	public static boolean isTransparentPixel( Image image, int x, int y )
	{
		int[] data = new int[1];
		image.getRGB( data, 0, 1, x, y, 1, 1 );
		if( ( data[ 0 ] >> 24 & 0xFF ) == 0 )
		{
			return true;
		}
		return false;
	}

	/**
	 * Runs before any getInstance call can lock on instanceLock.
	 */
	static
	{
		instanceLock = new Object();
	}
}
