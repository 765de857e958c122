/*
 * Moves one runner along a track counted in distance units and draws it, with state as a small
 * state machine whose stepping state 3 is where the others return. update changes distance, speed
 * and energy each tick, while render paints the sprite row for the state and in several states
 * also moves frame, state and distance, so both calls together drive the animation. Every 300
 * units is a mark that can stop the runner and clear an entry of world.hurdleStates; adjustSpeed
 * runs only with autoPilot on, and aiLoop plans jumps at the marks.
 */
import javax.microedition.lcdui.Graphics;

public final class Runner
{
	public int x;
	public int y;
	public int distance;
	public byte state;
	public boolean boosting;
	public byte slide;
	public byte frame;
	public SpriteAnimator sprites;
	public byte profile[];
	public byte speed;
	public byte energy;
	public byte maxSpeed;
	public byte checkpoint;
	public RushCanvas world;
	public byte tick;
	private boolean stepped;
	public boolean autoPilot;
	public byte lane;

	public Runner(RushCanvas canvas, int x, int y)
	{
		checkpoint = 1;
		tick = 0;
		autoPilot = false;
		world = canvas;
		this.x = x;
		this.y = y;
		distance = 0;
		slide = -30;
		sprites = SpriteCache.loadAnimation("/fei.sfb");
		state = 1;
		maxSpeed = 15;
		energy = 100;
		profile = new byte[7];
		profile[0] = 8;
		// A save buffer whose first byte is 8 or whose bytes 1 to 3 include a zero is not used;
		// otherwise profile becomes that same array, not a copy, so changes on either side show in
		// both.
		if((canvas.saveBuffer[0] == 8) || (canvas.saveBuffer[1] == 0) || (canvas.saveBuffer[2] == 0) || (canvas.saveBuffer[3] == 0))
		{
			profile = new byte[7];
			profile[0] = 8;
		} else
		{
			profile = canvas.saveBuffer;
		}
		if(autoPilot)
		{
			profile = world.player.profile;
		}
	}

	public final void render(Graphics g)
	{
		if((3270 <= distance) && (distance <= 3310))
		{
			state = 6;
			if(frame > 3)
			{
				frame = 1;
			}
			sprites.start(6, SpriteAnimator.MODE_LOOP, -1);
		}
		switch(state)
		{
		default:
			break;

		case 1:
			g.setClip(x, y, 32, 32);
			sprites.paintFrame(0, 0, x, y, g);
			frame = 0;
			break;

		case 6:
			g.setClip(x, y, 32, 32);
			sprites.paintFrame(6, frame, x, y, g);
			frame = (byte)(++frame % 4);
			break;

		case 2:
			g.setClip(x, y, 32, 32);
			sprites.paintFrame(1, frame, x, y, g);
			frame = (byte)(++frame % 4);
			if(frame == 3)
			{
				state = 3;
				frame = (byte)(x % 3);
			} else
			{
				frame++;
			}
			break;

		case 3:
			g.setClip(x, y, 32, 32);
			sprites.paintFrame(2, frame, x, y, g);
			break;

		case 5:
			g.setClip(x, y, 32, 32);
			sprites.start(5, SpriteAnimator.MODE_LOOP, -1);
			sprites.paintFrame(5, frame, x, y, g);
			if(frame == 3)
			{
				state = 3;
				frame = 0;
				distance += 2;
				speed = 1;
			} else
			{
				frame++;
			}
			distance += 4;
			break;

		case 8:
			g.setClip(x, y, 32, 32);
			sprites.start(6, SpriteAnimator.MODE_LOOP, 1);
			sprites.paintFrame(6, 3, x, y, g);
			state = 9;
			break;

		case 9:
			g.setClip(x, y, 32, 32);
			sprites.paintFrame(6, frame, x, y, g);
			frame = (byte)(++frame % 4);
			g.setColor(3692960);
			g.setClip(100, 0, 50, 10);
			break;

		case 4:
			// Frames 0 to 3 are drawn 5 pixels right, with 1 and 2 raised by profile[1] * 2
			// pixels; any other frame falls back to paint.
			if((frame == 0) || (frame == 3))
			{
				sprites.paintFrame(3, frame, x + 5, y, g);
			} else
			{
				if((frame == 1) || (frame == 2))
				{
					sprites.paintFrame(3, frame, x + 5, y - (profile[1] * 2), g);
				} else
				{
					sprites.paint(x, y, g);
				}
			}
			if(frame == 4)
			{
				state = 3;
				frame = 0;
				speed = (byte)((speed * 9) / 10);
				if(speed == 0)
				{
					speed = 1;
				}
			} else
			{
				frame++;
			}
			break;

		case 7:
			g.setClip(x, y, 32, 32);
			sprites.start(4, SpriteAnimator.MODE_LOOP, -1);
			sprites.paintFrame(4, frame, x, y, g);
			if(frame == 1)
			{
				state = 3;
				frame = 0;
				distance += 5;
				// update set speed to 0 on entering this state, so 70 percent of it is 0 and the
				// floor of 1 applies.
				speed = (byte)((speed * 7) / 10);
				if(speed == 0)
				{
					speed = 1;
				}
			} else
			{
				frame--;
			}
			distance += 5;
			break;
		}
	}

	public final void update()
	{
		switch(state)
		{
		default:
			break;

		case 1:
			break;

		case 2:
			distance++;
			if(slide < 0)
			{
				x++;
				slide++;
			}
			frame = (byte)(++frame % 4);
			if(frame == 3)
			{
				state = 3;
				frame = 0;
			}
			break;

		case 3:
			// Frame steps every tick above half of maxSpeed and every second tick otherwise; with
			// maxSpeed 15, speed 7 steps on alternate ticks and 8 on each.
			if(speed <= maxSpeed / 2)
			{
				if(tick < 1)
				{
					tick++;
				} else
				{
					tick = 0;
					frame++;
					stepped = true;
				}
			} else
			{
				tick = 0;
				frame++;
				stepped = true;
			}
			if(frame >= 4)
			{
				frame = 0;
			}
			if(slide < 0)
			{
				x++;
				slide++;
			}
			// While boosting, energy refills faster the lower it is, 3, 2 or 1 per tick, and speed
			// does not rise; 99 reaches 100 and refilling stops there.
			if(boosting)
			{
				if((0 <= energy) && (energy <= 30))
				{
					energy += 3;
				}
				if((31 <= energy) && (energy <= 60))
				{
					energy += 2;
				}
				if((61 <= energy) && (energy < 100))
				{
					energy++;
				}
			} else
			{
				// Each tick with at least 5 energy adds maxSpeed / 5 + 1 to speed, 4 when maxSpeed
				// is 15, capped at 15 unless autoPilot, and drains (10 - profile[0]) / 2 energy, 1
				// for the default 8; energy that hits 0 becomes 4, under the threshold, so speed
				// stops rising until boosting refills it.
				if(energy >= 5)
				{
					speed += maxSpeed / 5;
					speed++;
					if(!autoPilot)
					{
						if(speed >= maxSpeed)
						{
							speed = 15;
						}
					}
					energy -= Math.max(0, (10 - profile[0]) / 2);
					if(energy <= 0)
					{
						energy = 4;
					}
				}
			}
			if(stepped)
			{
				if(autoPilot)
				{
					adjustSpeed();
				}
				// Example: distance 290 and speed 15 give 305, which passes 300, so distance snaps
				// to 300, hurdleStates[0] is cleared and state 5 begins at speed 0; from 3100 on
				// no mark stops the runner.
				int next = distance + speed;
				// crossing a 300-unit mark while running clears that mark's flag
				if(((next / 300) > (distance / 300)) && (distance < 3100))
				{
					distance = (next / 300) * 300;
					world.hurdleStates[(next / 300) - 1] = 0;
					frame = 1;
					state = 5;
					speed = 0;
				} else
				{
					distance = next;
				}
				stepped = false;
			}
			break;

		case 4:
			int target;
			// In this state only render advances frame; update reads it, moving half speed on
			// frame 1 and stopping at a mark only on frame 1 or 4, so a crossing on frame 2 or 3
			// passes freely.
			if(frame >= 5)
			{
				frame = 0;
				state = 2;
			}
			if(frame == 1)
			{
				target = distance + (speed / 2);
			} else
			{
				target = distance + speed;
			}
			if(((target / 300) > (distance / 300)) && ((frame == 1) || (frame == 4)))
			{
				if((!autoPilot) && (distance != 3300))
				{
					world.hurdleStates[(target / 300) - 1] = 0;
				}
				distance = (target / 300) * 300;
				state = 7;
				frame = 2;
				speed = 0;
			} else
			{
				distance = target;
			}
			break;

		case 5:
			if(frame == 5)
			{
				state = 3;
				frame = 0;
				distance += 2;
				speed = 1;
			}
			distance += 4;
			break;

		case 7:
			if(frame == 0)
			{
				state = 3;
				frame = 0;
				distance += 5;
				speed = (byte)((speed * 7) / 10);
				if(speed == 0)
				{
					speed = 1;
				}
			} else
			{
				distance += 5;
			}
			break;

		case 6:
			state = 8;
			distance += 2;
			break;

		case 8:
			world.state = 15;
			break;
		}
	}

	/**
	 * Starts a jump when the next checkpoint mark, checkpoint * 300, lies between one and two
	 * speed steps ahead: distance 285 and speed 10 cover 295 to 305, which includes 300. Any speed
	 * up to maxSpeed is then reset to 70 percent of maxSpeed.
	 */
	public final void aiLoop()
	{
		if(distance < 3150 && distance + speed <= checkpoint * 300 && checkpoint * 300 <= distance + (speed * 2))
		{
			state = 4;
			checkpoint++;
			frame = 1;
		}
		if(speed <= maxSpeed)
		{
			speed = (byte)((maxSpeed * 7) / 10);
		}
		// Past 3300 the runner is counted into world.placing and parked at -100 in state 0, which
		// neither switch handles, so it no longer moves or draws.
		if(distance >= 3300)
		{
			world.placing++;
			distance = -100;
			speed = 0;
			state = 0;
		}
	}

	/**
	 * Sets speed by lane and distance band (1 to 999, 1000 to 1999, 2000 to 2999) as a share of
	 * maxSpeed + placing % 3; lane 0 with placing 1 has base 16 and gets 16, 14 and 11. Unlisted
	 * lanes, distance 0 and distances from 3000 keep speed.
	 */
	private void adjustSpeed()
	{
		if((lane == -2) || (lane == 2))
		{
			if((1 <= distance) && (distance < 1000))
			{
				speed = (byte)(((maxSpeed + (world.placing % 3)) * 8) / 10);
			}
			if((1000 <= distance) && (distance < 2000))
			{
				speed = (byte)(((maxSpeed + (world.placing % 3)) * 7) / 10);
			}
			if((2000 <= distance) && (distance < 3000))
			{
				speed = (byte)(maxSpeed + (world.placing % 3));
			}
		}
		if((lane == -1) || (lane == 1))
		{
			if((1 <= distance) && (distance < 1000))
			{
				speed = (byte)(((maxSpeed + (world.placing % 3)) * 12) / 10);
			}
			if((1000 <= distance) && (distance < 2000))
			{
				speed = (byte)(((maxSpeed + (world.placing % 3)) * 6) / 10);
			}
			if((2000 <= distance) && (distance < 3000))
			{
				speed = (byte)(maxSpeed + (world.placing % 3));
			}
		}
		if(lane == 0)
		{
			if((1 <= distance) && (distance < 1000))
			{
				speed = (byte)(maxSpeed + (world.placing % 3));
			}
			if((1000 <= distance) && (distance < 2000))
			{
				speed = (byte)(((maxSpeed + (world.placing % 3)) * 9) / 10);
			}
			if((2000 <= distance) && (distance < 3000))
			{
				speed = (byte)(((maxSpeed + (world.placing % 3)) * 7) / 10);
			}
		}
		if((lane == -4) || (lane == 4))
		{
			if((1 <= distance) && (distance < 1000))
			{
				speed = (byte)(((maxSpeed + (world.placing % 3)) * 12) / 10);
			}
			if((1000 <= distance) && (distance < 2000))
			{
				speed = (byte)(((maxSpeed + (world.placing % 3)) * 7) / 10);
			}
			if((2000 <= distance) && (distance < 3000))
			{
				speed = (byte)(maxSpeed + (world.placing % 3));
			}
		}
		if((lane == -5) || (lane == 5))
		{
			if((1 <= distance) && (distance < 1000))
			{
				speed = (byte)(((maxSpeed + (world.placing % 3)) * 9) / 10);
			}
			if((1000 <= distance) && (distance < 2000))
			{
				speed = (byte)(((maxSpeed + (world.placing % 3)) * 7) / 10);
			}
			if((2000 <= distance) && (distance < 3000))
			{
				speed = (byte)(((maxSpeed + (world.placing % 3)) * 11) / 10);
			}
		}
	}
}
