/*
 * Runs one screen's logo, title, story, prompt and ending sequences. Each frame, paint runs the
 * draw routine chosen by phase: 0 logos, 1 title, 2 story scroll, 3 start prompt, 4 save-reading
 * prompt and 7 ending scroll. Each routine reads keys itself and leaves through a canvas screen
 * change. loadResources builds a phase's text, pictures and music, setState selects the phase, and
 * unloadResources drops its data. Logo timing and both scrolls share Game.introOffset, which is
 * set to 210 before a scroll and falls every frame; while Game.paused is set, paint shows only a
 * continue prompt.
 */
import javax.microedition.lcdui.Graphics;

public final class StoryScreen extends BaseScreen
{
  /**
   * The full wrapped text that drawCredits and drawEndingScroll scroll, one entry per screen line.
   */
  public String[] lines = null;
  /**
   * pageOneText and pageTwoText are never drawn; drawCredits uses only their line counts to place
   * the picture changes.
   */
  public String[] pageOneText = null;
  public String[] pageTwoText = null;
  public Image[] storyImages = null;
  public byte phase = 0;

  /**
   * Loads every logo into the canvas's array and zeroes the phase and shared counters so drawLogo
   * starts from the first logo.
   */
  public StoryScreen(GameCanvas canvas)
  {
    super(canvas);
    super.canvas.logos = new Image[Game.logoCount];
    Image[] logos = super.canvas.logos;
    int i = 0;

    while(i < Game.logoCount)
    {
      logos[i] = Game.loadImage("logo_" + i + ".png");
      ++i;
    }

    this.phase = 0;
    Game.logoIndex = 0;
    Game.introOffset = 0;
  }

  private void drawCredits(Graphics graphics)
  {
    int lineHeight = GameCanvas.fontHeight + 2;
    graphics.setColor(0);
    graphics.fillRect(0, 0, 320, 240);
    graphics.setClip(0, 180, 320, 180);
    graphics.setColor(16776960);
    int y;
    // Lines wholly above the top are skipped: with lineHeight 14 and introOffset -30, firstLine is
    // 2 and drawing starts at y -2.
    int firstLine = -Game.introOffset / lineHeight;
    int line = firstLine >= 0?firstLine:0;

    for(y = line * lineHeight + Game.introOffset; line < this.lines.length && y < 210; y += lineHeight)
    {
      // lines fade in and out towards the edges of the scroll area
      int brightness = (120 - Math.abs(Math.abs(y) - 120)) * 3;
      // Brightness is clamped at 255: y 120 gives 360, clamped; y 0 gives 0; y 200 gives 120.
      graphics.setColor(brightness > 255?255:brightness, brightness > 255?255:brightness, brightness > 255?255:brightness);
      graphics.drawString(this.lines[line], 40, y, Graphics.LEFT | Graphics.TOP);
      ++line;
    }

    // The text rises one pixel per frame; holding OK adds four more.
    --Game.introOffset;
    graphics.setClip(0, 0, 320, 240);
    // y now holds the offset at which the last line has risen past 180.
    y = 30 - this.lines.length * lineHeight + 150;
    int secondImageY = 30 - (this.pageOneText.length - 3) * lineHeight + 150;
    // With lineHeight 14, a ten-line page one and an eight-line page two, picture 1 shows below 82
    // and picture 2 below -58; the offset only falls, so the index only moves forward.
    int thirdImageY = secondImageY - (this.pageTwoText.length + 2) * lineHeight;
    // The picture hangs centred from y 30.
    this.storyImages[Game.storyImageIndex].draw(graphics, 160, 30, Graphics.HCENTER | Graphics.TOP);
    // switch the picture as each part of the story scrolls by
    if(Game.introOffset < thirdImageY)
    {
      Game.storyImageIndex = 2;
    }
    else if(Game.introOffset < secondImageY)
    {
      Game.storyImageIndex = 1;
    }

    if(this.isHeld(GameCanvas.keyOk))
    {
      Game.introOffset -= 4;
    }
    else if(this.isKeyPressed(GameCanvas.keyBack))
    {
      this.clearInput();
      super.canvas.changeScreen(super.canvas.levelScreen, (byte)1, (byte)2);
    }

    // Leaving needs both the end offset and the last picture, so the scroll cannot end before
    // picture 2 has been shown.
    if(Game.introOffset <= y && Game.storyImageIndex == 2)
    {
      this.clearInput();
      super.canvas.changeScreen(super.canvas.levelScreen, (byte)1, (byte)2);
    }
  }

  public final void paint(Graphics graphics)
  {
    if(Game.paused)
    {
      GameCanvas.drawBackground(graphics, 7089411, null);
      graphics.setColor(16777215);
      Game.drawBorderedString(graphics, "按任意键继续", 160, 120, Graphics.HCENTER | Graphics.TOP, 16777215, 144872);
      // Any key ends the pause; music resumes only when Game.musicEnabled is set.
      if(super.canvas.anyKey != 0)
      {
        Game.paused = false;
        if(Game.musicEnabled)
        {
          Game.bgm.play(true);
        }
      }
    }
    else
    {
      switch(this.phase)
      {
      case 0:
        this.drawLogo(graphics);
        return;
      case 1:
        this.drawTitle(graphics);
        return;
      case 2:
        this.drawCredits(graphics);
        break;
      case 3:
        this.drawPressStart(graphics);
        return;
      case 4:
        this.drawEnding(graphics);
        return;
      case 5:
      // Phases 5, 6 and unknown values draw nothing.
      case 6:
      default:
        break;
      case 7:
        this.drawEndingScroll(graphics);
        return;
      }

    }
  }

  private void drawEndingScroll(Graphics graphics)
  {
    int lineHeight = GameCanvas.fontHeight + 2;
    graphics.setColor(0);
    graphics.fillRect(0, 0, 320, 240);
    graphics.setClip(0, 30, 320, 180);
    graphics.setColor(16776960);
    int firstLine = -Game.introOffset / lineHeight;
    int line = firstLine >= 0?firstLine:0;

    for(int y = line * lineHeight + Game.introOffset; line < this.lines.length && y < 210; y += lineHeight)
    {
      // The extra 30 keeps lines near the edges faintly visible: y 0 gives 30 instead of 0.
      int brightness = (120 - Math.abs(Math.abs(y) - 120)) * 3 + 30;
      graphics.setColor(brightness > 255?255:brightness, brightness > 255?255:brightness, 0);
      graphics.setColor(0, brightness > 255?255:brightness, 0);
      graphics.drawString(this.lines[line], 40, y, Graphics.LEFT | Graphics.TOP);
      ++line;
    }

    --Game.introOffset;
    if(this.isHeld(GameCanvas.keyOk))
    {
      Game.introOffset -= 4;
    }
    else if(this.isKeyPressed(GameCanvas.keyBack))
    {
      this.clearInput();
      super.canvas.changeScreen(super.canvas.levelScreen, (byte)19, (byte)7);
    }

    // Ends once the last line has left the clip top at 30: with 20 lines of height 14 the limit is
    // -250, where the last line spans y 16 to 30.
    if(Game.introOffset <= 30 - this.lines.length * lineHeight)
    {
      this.clearInput();
      super.canvas.changeScreen(super.canvas.levelScreen, (byte)19, (byte)7);
    }

  }

  public final void checkStart()
  {
    // Runs when the screen transition has reached its end; pausing here makes paint show the
    // prompt first, and the music is restarted.
    if(super.canvas.transitionTimer == super.canvas.transitionTotal)
    {
      Game.paused = true;
      if(Game.bgm != null)
      {
        Game.bgm.restart();
      }
    }

  }

  public final void unloadResources(byte phase)
  {
    // Logos are dropped for every phase; phase 2 frees all story text and pictures, phase 7 only
    // its lines.
    super.canvas.logos = null;
    switch(phase)
    {
    case 0:
    case 1:
    case 3:
    case 4:
    default:
      break;
    case 2:
      this.lines = null;
      this.pageOneText = null;
      this.pageTwoText = null;
      this.storyImages = null;
      break;
    case 7:
      this.lines = null;
    }

  }

  public final void setState(byte phase)
  {
    super.canvas.pendingScreen = null;
    this.phase = phase;
    this.clearInput();
    // Phases 2 to 4 get three fade frames, which drawPressStart and drawEnding spend before
    // drawing their content.
    switch(this.phase)
    {
    case 0:
    case 1:
    case 5:
    case 6:
    case 7:
    default:
      break;
    case 2:
    case 3:
    case 4:
      Game.fadeFrames = 3;
    }

  }

  public final void loadResources(byte phase)
  {
    switch(phase)
    {
    case 0:
    default:
      break;
    case 1:
      super.canvas.releaseAll();
      break;
    case 2:
      Game.bgm = new BgmPlayer("/res/backboss.mid");
      this.storyImages = new Image[3];
      this.storyImages[0] = Game.loadImage("story0.png");
      this.storyImages[1] = Game.loadImage("story1.png");
      this.storyImages[2] = Game.loadImage("story2.png");
      // 210 puts the first line at the bottom of the band, so the text scrolls up from there.
      Game.introOffset = 210;
      Game.storyImageIndex = 0;
      this.pageOneText = Game.wrapText(Game.getText(34), 240, super.canvas.font, true);
      this.pageTwoText = Game.wrapText(Game.getText(35), 240, super.canvas.font, true);
      // Page one comes first in lines, so pageOneText's length locates where page two begins.
      this.lines = Game.wrapText(Game.getText(34) + "\n\n" + Game.getText(35) + "\n\n" + Game.getText(36), 240, super.canvas.font, true);
      break;
    case 3:
    case 4:
    case 5:
    case 6:
      break;
    case 7:
      Game.introOffset = 210;
      // The ending text depends on whether quest 11 is in state 3.
      if(QuestData.quests[11].state == 3)
      {
        this.lines = Game.wrapText(Game.getText(37), 240, super.canvas.font, true);
      }
      else
      {
        this.lines = Game.wrapText(Game.getText(38), 240, super.canvas.font, true);
      }
    }

  }

  private void drawLogo(Graphics graphics)
  {
    // introOffset doubles as a frame counter here; any key or logoFrameDelay frames move on to the
    // next logo.
    if(super.canvas.anyKey != 0 || ++Game.introOffset >= Game.logoFrameDelay)
    {
      this.clearInput();
      Game.introOffset = 0;
      // After the last logo, the images are released, garbage collection is requested and
      // changeScreen(1, 0) is called, with the index reset for a later run.
      if(++Game.logoIndex >= Game.logoCount)
      {
        super.canvas.logos = null;
        System.gc();
        this.changeScreen((byte)1, (byte)0);
        Game.logoIndex = 0;
        return;
      }
    }

    if(super.canvas.logos[Game.logoIndex] != null)
    {
      GameCanvas.drawBackground(graphics, 16777215, null);
      super.canvas.logos[Game.logoIndex].draw(graphics, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
    }

  }

  private void drawTitle(Graphics graphics)
  {
    Image.resetClip(graphics, 0, 0, 320, 240);
    super.canvas.render(graphics);
    graphics.setColor(16777215);
    graphics.drawString(Game.getText(11), 160, 60, Graphics.HCENTER | Graphics.TOP);
    super.canvas.softKeys[0].draw(graphics, 7, 238, Graphics.LEFT | Graphics.BOTTOM);
    super.canvas.softKeys[1].draw(graphics, 314, 238, Graphics.RIGHT | Graphics.BOTTOM);
    // OK and back lead to the same menu transition and differ only in whether music stays on.
    if(this.isKeyPressed(GameCanvas.keyOk))
    {
      Game.musicEnabled = true;
      super.canvas.changeScreen(super.canvas.menuScreen, (byte)1, (byte)1);
    }
    else if(this.isKeyPressed(GameCanvas.keyBack))
    {
      Game.musicEnabled = false;
      Game.bgm.play(false);
      Game.volume = 0;
      super.canvas.changeScreen(super.canvas.menuScreen, (byte)1, (byte)1);
    }

  }

  private void drawPressStart(Graphics graphics)
  {
    if(Game.fadeFrames > 0)
    {
      --Game.fadeFrames;
      GameCanvas.drawBackground(graphics, 0, null);
    }
    else
    {
      graphics.setColor(16711680);
      graphics.drawString(Game.getText(10), 160, 210, Graphics.HCENTER | Graphics.TOP);
      if(this.isKeyPressed(GameCanvas.keyOk))
      {
        // OK opens the menu screen and sets its state to 1.
        super.canvas.changeScreen(super.canvas.menuScreen, (byte)1, (byte)3);
        super.canvas.menuScreen.state = 1;
      }

    }
  }

  private void drawEnding(Graphics graphics)
  {
    if(Game.fadeFrames > 0)
    {
      --Game.fadeFrames;
      GameCanvas.drawBackground(graphics, 0, null);
      Image.resetClip(graphics, 0, 0, 320, 240);
      graphics.drawString("你输了", 160, 10, Graphics.HCENTER | Graphics.TOP);
    }
    else
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 320, 240);
      Image.resetClip(graphics, 0, 0, 320, 240);
      graphics.drawString("你输了", 160, 10, Graphics.HCENTER | Graphics.TOP);
      // The save record is read on every frame after the fade, not once.
      Game.readRecord(true, null, "save");
      super.canvas.softKeys[0].draw(graphics, 7, 238, Graphics.LEFT | Graphics.BOTTOM);
      Image.resetClip(graphics, 0, 0, 320, 240);
      graphics.drawString("你输了", 160, 10, Graphics.HCENTER | Graphics.TOP);
      Game.drawBorderedString(graphics, Game.getText(10), 160, 200, Graphics.HCENTER | Graphics.TOP, 16777215, 144872);
      // Holding OK or back leads to the same menu transition with state 1.
      if(this.isHeld(GameCanvas.keyOk))
      {
        super.canvas.changeScreen(super.canvas.menuScreen, (byte)1, (byte)4);
        super.canvas.menuScreen.state = 1;
      }
      else if(this.isHeld(GameCanvas.keyBack))
      {
        super.canvas.changeScreen(super.canvas.menuScreen, (byte)1, (byte)4);
        super.canvas.menuScreen.state = 1;
      }
    }
  }
}
