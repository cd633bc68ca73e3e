/*
 * Counts calls while a wait is in progress and reports a timeout. arm marks the timer ready,
 * advance starts counting from zero, and every isTimedOut call after that adds one tick. Once the
 * count passes 960 the state sticks at timed out until reset.
 */
package jp.co.bririnix.android.connect.pointpurchase;

final class PollTimer {
  private PointPurchaseActivity activity;
  // 0: idle, 1: armed, 2: counting ticks, 3: timed out
  private int state;
  private int ticks;

  public PollTimer(PointPurchaseActivity activity)
  {
    this.activity = activity;
    reset();
  }

  public final void reset()
  {
    this.state = 0;
    this.ticks = 0;
  }

  public final void arm()
  {
    this.state = 1;
  }

  public final void advance()
  {
    // Acts only when armed, so a repeated advance does not restart a count that is already
    // running.
    if (this.state == 1)
    {
      this.state = 2;
      this.ticks = 0;
    }
  }

  public final boolean isTimedOut()
  {
    boolean timedOut = false;
    if (this.state == 3)
      timedOut = true;
    else if (this.state == 2)
    {
      this.ticks += 1;

      // The 961st call after advance is the first to return true, and every call after it returns
      // true without counting further.
      if (this.ticks > 960)
      {
        this.state = 3;
        timedOut = true;
      }
    }
    return timedOut;
  }
}
