/*
 * Base class of empty hooks for lifecycle, key, pointer, timer, message, focus and save or load
 * events. Every method does nothing, so a subclass overrides only the events it handles and the
 * others are ignored.
 */
package unnamed;

public class Callback
{
	public void onStart()
	{
	}

	public void onStop()
	{
	}

	public void onKeyDown( int code )
	{
	}

	public void onKeyUp( int code )
	{
	}

	public void onPause()
	{
	}

	public void onDestroy()
	{
	}

	public void onTimer( int id )
	{
	}

	public void onPointerPressed( int x )
	{
	}

	public void onShow()
	{
	}

	public void onPointerReleased( int id )
	{
	}

	public void onHide()
	{
	}

	public void onPointerDragged( int x )
	{
	}

	public void onMessage( String prefix )
	{
	}

	public void onError( String value )
	{
	}

	public void onReset()
	{
	}

	public void onFocusChanged( boolean focused )
	{
	}

	public void onLoad()
	{
	}

	public void onSave()
	{
	}

	public void onRefresh()
	{
	}

	public void onEvent( Object first, Object second )
	{
	}

	public void onClose()
	{
	}

	public void onRestart()
	{
	}
}
