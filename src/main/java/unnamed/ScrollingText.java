/*
 * Draws one line of text clipped to a fixed box, and scrolls it as a marquee when it is wider than
 * the box. setText and updateText measure the text with Fonts.defaultFont. drawText then either
 * draws it once or draws two trailing copies. advance, called once per frame, moves the copies
 * left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollingText
{
	public int left;
	public int top;
	public int width;
	public int height;

	private int scrollOffset = 0;
	private String text;
	private int textWidth;
	private int tickCount;
	private int scrollStep;

	public ScrollingText( int left , int top , int width , int height )
	{
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;

		text = "";
		scrollStep = 2;
		tickCount = 0;
		textWidth = 0;
	}

	public final void setText( String newText )
	{
		scrollOffset = 0;
		tickCount = 0;

		text = newText;

		char[] chars = new char[ text.length() ];

		text.getChars( 0 , chars.length , chars , 0 ); //获取字符，用于计算文本宽度

		textWidth = Fonts.defaultFont.charsWidth( chars , 0 , chars.length );
	}

	/**
	 * Unlike setText, an unchanged string keeps its scroll position, so this can be called every
	 * frame without restarting the scroll.
	 */
	public final void updateText( String newText )
	{
		if ( !text.equals( newText ) )
		{
			scrollOffset = 0;
			tickCount = 0;
		}

		text = newText;

		char[] chars = new char[ text.length() ];

		text.getChars( 0 , chars.length , chars , 0 );

		textWidth = Fonts.defaultFont.charsWidth( chars , 0 , chars.length );
	}

	public final void drawText( Graphics graphics , int color )
	{
		graphics.setClip( left , top , width , height );

		if ( textWidth <= width )
		{
			graphics.setColor( color );

			graphics.drawString( text , left , top + 3 , Graphics.LEFT | Graphics.TOP );
		}
		else
		{
			graphics.setColor( color );

			// 文本过长时滚动绘制两份，形成循环效果
			graphics.drawString( text , left + scrollOffset , top + 3 , Graphics.LEFT | Graphics.TOP );
			// The second copy trails the first by the text width plus one box width, leaving a
			// full empty box between the repeats.
			graphics.drawString( text , left + scrollOffset + textWidth + width , top + 3 , Graphics.LEFT | Graphics.TOP );
		}

		// Resets the clip to the whole 320 by 240 screen.
		graphics.setClip( 0 , 0 , 320 , 240 );
	}

	public final void advance()
	{
		++tickCount;

		if ( tickCount >= 2 )
		{
			tickCount = 0;
			scrollOffset -= scrollStep;

			// For example, with textWidth 100 and width 60, the offset falls by 2 every second
			// call. At -160, after 160 calls, the second copy sits at left, so resetting to 0
			// looks seamless.
			if ( -scrollOffset >= textWidth + width )
			{
				scrollOffset = 0;
			}
		}
	}
}
