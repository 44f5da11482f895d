/**
 * A countdown effect whose type sets its length in update calls: 100, 225, 225, 450, 150 or 60 for
 * types 0 to 5, and 0 otherwise. Type 4 also plays a sound and stops time when built. Each update
 * lowers timer; every update at zero sets state 2 and runs the end action. For type 3 that takes a
 * third of maxHp, leaving at least 1 hp, and for type 4 it restarts time.
 */
public final class TimedEffect {
   public short duration;
   public short timer;
   public byte state = 0;
   public byte type;

   public TimedEffect(byte type) {
      this.type = type;
      switch(this.type) {
      case 0:
         this.duration = 100;
         break;
      case 1:
         this.duration = 225;
         break;
      case 2:
         this.duration = 225;
         break;
      case 3:
         this.duration = 450;
         break;
      case 4:
         Effects.play(Game.sound, Game.player);
         Game.timeStopped = true;
         this.duration = 150;
         break;
      case 5:
         this.duration = 60;
      }

      this.timer = this.duration;
      this.state = 1;
   }

   public final void update() {
      if(this.timer > 0) {
         --this.timer;
      } else {
         this.state = 2;
         switch(this.type) {
         case 3:
            Game.player.hp -= Game.player.maxHp / 3;
            if(Game.player.hp <= 0) {
               Game.player.hp = 1;
            }
            break;
         case 4:
            Game.timeStopped = false;
         }

      }
   }
}
