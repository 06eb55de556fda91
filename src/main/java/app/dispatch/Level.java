package app.dispatch;

// Severity level; values outside 0..4 become -1.

public class Level
{

	public byte	level;	// 0~4 or -1.

	public Level()
	{
		level = -1;
	}

	public Level( byte lv )
	{
		level = lv >= 0 && lv <= 4 ? lv : -1;
	}

}
