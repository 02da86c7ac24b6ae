/*
 * Runs the game loop of a flying game set to a music track played through BASS. An FFT of the
 * track drives fourteen buildings, and a band at full level launches rockets, spheres or cubes at
 * the ship. Collectible targets spawn at fixed points for the ship to fly through. Setup happens
 * in loadScene and in onSurfaceCreated, which starts the audio only once. Each onDrawFrame then
 * moves through the states: a 7 s countdown, the running game, a finish sequence with timed end
 * messages and record updates, and an end state that only stops playback. Particle-system
 * positions use the opposite sign of x from the ship model, so every comparison or emission that
 * mixes the two negates the model's x.
 */
package mvm.flying;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS.Asset;
import com.un4seen.bass.BASS.BASS_DX8_PARAMEQ;
import com.un4seen.bass.BASS.BASS_DX8_REVERB;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.particles.DustParticles;
import app.particles.FireEmitter;
import app.particles.FlameSystem;
import app.particles.ParticleField;
import app.particles.SmokeEmitter;
import app.particles.SnowEmitter;
import app.particles.SparkEmitter;
import app.particles.SparkParticles;
import app.particles.SparkSystem;
import app.particles.SparkSystem2;
import app.shaders.DustRenderer;
import app.shaders.FieldRenderer;
import app.shaders.FireShader;
import app.shaders.FlameRenderer;
import app.shaders.SmokeShader;
import app.shaders.SnowShader;
import app.shaders.SparkRenderer;
import app.shaders.SparkRenderer2;
import app.shaders.SparkRenderer3;
import app.shaders.SparkShader;
import app.storage.RecordStore;
import app.world.Building;
import app.world.City;
import app.world.Player;
import engine.FollowCamera;
import engine.math.Vec3;
import engine.render.GlRenderer;
import engine.texture.Texture;

/**
 * Keeps all game state in fields that onDrawFrame reads and writes every frame. The public input
 * methods only set values that the next frame acts on, except fireAtTargets, which emits shots at
 * once.
 */
public class FlyingRenderer extends GlRenderer {

  /**
   * Last score or countdown text built for the status area; showStatus keeps its own copy so it
   * can skip sending the same text twice.
   */
  String statusText = "";
  private Vec3 touchPoint = new Vec3();
  private boolean touching = false;
  /**
   * Stays null until dragShip first runs in the running state, then holds that first sensor
   * reading as the zero point for every later tilt.
   */
  private Vec3 tiltZero;

  /**
   * Seconds between checks of the playback position against trackLength.
   */
  float musicPosInterval = 1;
  float musicPosTimer = 1;

  // the ship
  private Player player;
  // one building per spectrum band
  private Building[] buildings;
   /**
    * Fourteen columns, one for each spectrum band from 12 to 25; band i + 12 drives buildings[i].
    */
   public static final int COLUMN_COUNT = 26 - 12;
   /**
    * Distance between columns. Enemy launch points sit this far above a column, and a fifth of it
    * (5) offsets the target spawn points along z.
    */
   public static float columnSpacing = 2 * 12.5f;
   /**
    * Copies of each building's position, taken after setup in loadScene; the array is static, so
    * every instance shares it.
    */
   public static Vec3[] columnPositions;
   private City city;

   // scoring
   private ParticleField shots;
   /**
    * Enemy systems with 40 slots each. A slot can be hit only when its state is 2 and it is alive,
    * and a hit sets its state to 3.
    */
   private SparkSystem rockets;
   private FlameSystem spheres;
   private SparkSystem2 cubes;
   /**
    * Collectible targets, each created with room for one particle, which is why their collision
    * loops check index 0 only.
    */
   private SparkEmitter ringTargets;
   private SnowEmitter shipTargets;
   private DustParticles bonusTargets40000;
   private FireEmitter bonusTargets5000;
   private SmokeEmitter bonusTargets1000;
   private SparkParticles bonusTargets2500;


   /**
    * Six fixed spawn points, built in loadScene from columns 0, 12, 5, 10, 2 and 7.
    */
   public static Vec3[] spawnPositions = new Vec3[6];
   /**
    * Static countdown to the next spawn attempt, reset to 2.5 s after every attempt.
    */
   static float spawnTimer = 2.5f;


   // timing
   private long lastFrameTime;

   // bass stuff
   String trackName;
   String trackFile;
   boolean tiltSteering;
   /**
    * BASS handle of the playing stream or module; it is 0 when creation failed.
    */
   int streamHandle;
   int sampleRate;
   /**
    * Handles of three parametric EQs (0 to 2) and one reverb (3), in the order initAudio adds them
    * and applyEffect indexes them.
    */
   int[] effectHandles;
   ByteBuffer fftBuffer;
   long trackLength;
   /**
    * Turns a frequency in Hz into an FFT bin index: 1024 / 44100, about 0.02322.
    */
   float fftScale;
   float[] fftData;

   /**
    * Static fields, so every instance shares the spectrum refresh period and its countdown.
    */
   static float spectrumInterval;
   static float spectrumTimer;

   int fftLength = 16000;
   /**
    * Width in Hz of one band: band b covers b * 615 to (b + 1) * 615 Hz.
    */
   float binWidth = 615;

   // fft bands
   float[] bandLevels = new float[26];
   /**
    * Set after the first successful FFT read. Buildings get levels only from then on, and
    * bandLevels is written only for bands 12 to 25, each kept between 0 and 2.
    */
   boolean bandsReady = false;

   /**
    * Set at the end of loadScene; dragShip and fireAtTargets do nothing until then.
    */
   public boolean ready;
   private float statusInterval = 0.1f;
   private float statusTimer = statusInterval;

   long score = 0;

   // countdown in seconds before the run starts
   private float countdown = 7.0f;
   /**
    * The countdown field is counted down only in STATE_COUNTDOWN and shown as whole seconds.
    * STATE_FINISH plays the end sequence and keeps the buildings moving. STATE_END is set only by
    * finishGame; it stops playback on its first frame and skips everything after that.
    */
   private static final int STATE_COUNTDOWN = 0;
   private static final int STATE_RUNNING = 1;
   private static final int STATE_END = 2;
   private static final int STATE_FINISH = 3;
   private int state = STATE_COUNTDOWN;
   /**
    * Makes sure the STATE_END branch calls stopPlayback only once.
    */
   private boolean playbackStopped = false;
   /**
    * loadPhase starts at loadIdle and moves to loadReady when audio is first set up, so a
    * recreated surface does not start the track again.
    */
   private int loadIdle = 0;
   private int loadReady = 1;
   private int loadPhase = 0;

   /**
    * Turned on by collecting a ring target and lasts aimingDuration seconds. While it is on,
    * fireAtTargets aims one shot at each enemy ahead instead of firing straight.
    */
   boolean aiming = false;

   private float aimingDuration = 30.0f;
   private float aimingTimer = aimingDuration;
   /**
    * Seconds of automatic fire left, set by setAutoFireTime; while it is above zero a shot goes
    * out every autoFireInterval.
    */
   private float autoFireTime = 0;
   private float autoFireInterval = 0.1f;
   private float autoFireTimer = autoFireInterval;
   final Random spawnRandom = new Random();
   /**
    * For each target slot 0 to 5, this holds the spawn position it occupies plus one, or 0 when
    * the slot is free.
    */
   int[] slotPositions = new int[6];


   /**
    * Ship pickups raise this to at most 5; reaching 0 ends the run.
    */
   int lives = 3;
   boolean immune = false;
   private float immunityDuration = 6.0f;
   private float immunityTimer = immunityDuration;

   /**
    * Scratch vectors reused every frame, filled from the model and particle positions before each
    * box test.
    */
   Vec3 targetPos = new Vec3();
   Vec3 shipPos = new Vec3();
   /**
    * Half the size of the box that isNear tests on each axis when collecting a target.
    */
   float collectRadius = 2.0f;
   Vec3 projectilePos = new Vec3();
   float shotRadius = 2.0f;
   float hitRadius = 2.0f;
   float flashInterval = 0.2f;
   float flashTimer = flashInterval;
   boolean flashOn = false;

   /**
    * Both start at 0, so the first frame reports the starting 3 lives. The score is reported only
    * once it changes from 0.
    */
   int lastLives = 0;
   long lastScore = 0;
   private String lastStatus = "";

/**
 * Scratch direction for fireAtTargets, pointing from the emission point toward a target or along
 * the heading.
 */
Vec3 aimVector = new Vec3();
boolean targetAhead = false;

final Random launchRandom = new Random();

/**
 * End-sequence countdowns in seconds, all started together when the finish branch begins;
 * endTimerReset is the value a timer is set to after it fires.
 */
float endTimerHalfSecond = 0.5f;
float endTimerTwoSeconds = 2.0f;
float endTimerFourSeconds = 4.0f;
float endTimerSixSeconds = 6.0f;
float endTimerEightSeconds = 8.0f;
float endTimerTenSeconds = 10.0f;
float endTimerStop = 20.0f;
float endTimerReset = 1000f;


/**
 * Makes the finish branch hide objects and record results on its first frame only.
 */
boolean firstFrame = true;

/**
 * Every spectrumInterval seconds, reads an FFT of the stream and folds it into the levels of bands
 * 12 to 25. While running, a band at full level may launch an enemy from its column toward the
 * ship. Between refreshes only the timer changes.
 */
private void updateSpectrum(float frameDelta) {

spectrumTimer -= frameDelta;
if (spectrumTimer <= 0) {

        // analyze fft bands
        int bytesRetrieved = BASS.BASS_ChannelGetData(streamHandle, fftBuffer, BASS.BASS_DATA_FFT1024);
        // BASS returns a negative count on failure, so the levels and bandsReady keep their last
        // values on that refresh.
        if(bytesRetrieved > 0) {
            // The 1024-sample FFT gives 512 float magnitudes, which exactly fill the 2048-byte
            // fftBuffer and the fftData array.
            fftBuffer.asFloatBuffer().get(fftData);
            // i runs from 0 to 13, covering bands 12 to 25.
            for (int i = 0; i + 12 < 26; i++) {
                // Band edges as rounded bin numbers. For band 12 (i = 0) the start is 7380 Hz *
                // 0.02322 + 0.5 = 171.86, so bin 171. The end uses 7995 Hz and gives bin 186,
                // which is also band 13's start, so neighbouring bands share one bin. The highest
                // end bin is 371, well inside the 512 entries.
                int startBin =  (int)(0.5 + (((i + 12) * binWidth) * fftScale));
                int endBin = (int)(0.5 + (( ( ( i + 13 ) * binWidth ) ) * fftScale));

                // peak of the bins in this band
                float peak = 0.0f;
                // Both edge bins are included in the scan.
                for (int j = startBin; j <= endBin; j++){
                  if (fftData[j] > peak)
                      peak = fftData[j];
                }

                // we multiply by 130 to bring the level to a visible value
                float level = peak * 130.0f;
                // A louder peak takes over at once. Otherwise the level falls by 15% per refresh,
                // so from 2 it is below 1 after five refreshes (2 * 0.85^5 ≈ 0.89), about 0.1 s at
                // the 0.02 s interval.
                if (level > bandLevels[i + 12]) {
                  bandLevels[i + 12] = level;
                } else {
                  bandLevels[i + 12] *= 0.85f;
                }
                // The clamp makes 2 the exact value the launch test below looks for; any peak of
                // 2/130 (about 0.0154) or more reaches it.
                if (bandLevels[i + 12] > 2)
                  bandLevels[i + 12] = 2;
                if (bandLevels[i + 12] < 0)
                  bandLevels[i + 12] = 0;

                // This per-building cooldown counts down only on refresh frames, and by that
                // frame's delta.
                buildings[i].timer -= frameDelta;

                // have activity shining particles when band level is max
                if (bandLevels[i + 12] == 2 && buildings[i].timer <= 0 && state == STATE_RUNNING) {
                  // initiate emitters
                  Vec3 location = columnPositions[i];
                  // The launch point sits columnSpacing (25) above the column, and the target is
                  // wherever the ship model is at this moment.
                  float x = location.x;
                  float y = location.y + columnSpacing;
                  float z = location.z;
                  float tarX = player.model.getPosition().x;
                  float tarY = player.model.getPosition().y;
                  float tarZ = player.model.getPosition().z;

                  // Each listed case tries one system first and falls back to the other two in
                  // turn when launch returns false.
                  final int choices = 4;

                  // fall back to the next emitter when one cannot launch
                  switch (launchRandom.nextInt(choices)) {
                      case 1:
                      if (!rockets.launch(x, y, z, tarX, tarY, tarZ))
                          if (!spheres.launch(x, y, z, tarX, tarY, tarZ))
                              cubes.launch(x, y, z, tarX, tarY, tarZ);
                      break;
                      case 2:
                      if (!spheres.launch(x, y, z, tarX, tarY, tarZ))
                          if (!cubes.launch(x, y, z, tarX, tarY, tarZ))
                              rockets.launch(x, y, z, tarX, tarY, tarZ);
                      break;
                      case 3:
                      if (!cubes.launch(x, y, z, tarX, tarY, tarZ))
                          if (!rockets.launch(x, y, z, tarX, tarY, tarZ))
                              spheres.launch(x, y, z, tarX, tarY, tarZ);
                      break;
                  }

                  // The next launch from this column waits a random 1 to 5 s.
                  buildings[i].timer = (float) Math.random() * 4 + 1;

                }
            }
            bandsReady = true;
        }
        // The timer is set to the full interval rather than added to, so any time left over from a
        // long frame is dropped.
        spectrumTimer = spectrumInterval;
    }

}


/**
 * Runs once per frame. It picks the branch for the current state; in the countdown and running
 * states it then steers, fires, reads the spectrum, spawns and moves particles, tests collisions,
 * reports lives and score, and checks for the end of the track. Particles are updated before the
 * collision tests, so hits use this frame's positions.
 */
@Override
public void onDrawFrame(GL10 gl) {
  // The base renderer's frame work runs first, even in STATE_END.
  super.onDrawFrame(gl);

  // Once finishGame sets STATE_END, the next frame calls stopPlayback and every frame skips all
  // updates.
  if (state == STATE_END) {
    if (!playbackStopped) {
      playbackStopped = true;
      stopPlayback();
    }
    return;
  }

  // recalc what was the frame delta in seconds
  long currentTime = System.currentTimeMillis();
  // Wall-clock delta. The first frame measures from the time loadScene recorded, so it includes
  // any wait before drawing starts.
  long frameDelta = currentTime - lastFrameTime;
  lastFrameTime = currentTime;
  float frameDeltaSeconds = frameDelta / 1000.0f;


    if (state == STATE_FINISH) {

      // Runs once. It removes the ship, its lights, the shots and every target from the scene,
      // reports lives, hands the track and score to the activity, and inserts the score into the
      // top three.
      if (firstFrame) {
        firstFrame = false;
      // hide all elements
      removeObject(player.model);
        // lights off!
        for (int i = 0; i < player.lights.length; i++) {
                removeObject(player.lights[i]);
      }
     removeObject(shots);
     removeObject(ringTargets);
     removeObject(shipTargets);
     removeObject(bonusTargets5000);
     removeObject(bonusTargets1000);
     removeObject(bonusTargets2500);
     removeObject(bonusTargets40000);

        // send post activity results!
        ((FlyingActivity) activity).showLives(lives);
        FlyingActivity flyingActivity = (FlyingActivity) activity;
        flyingActivity.resultTrack = trackName;
        flyingActivity.resultScore = score;
      // update the top three records
        if (score >= RecordStore.scores[0]) {
            RecordStore.names[2] = RecordStore.names[1];
            RecordStore.scores[2] = RecordStore.scores[1];
            RecordStore.names[1] = RecordStore.names[0];
            RecordStore.scores[1] = RecordStore.scores[0];
            RecordStore.names[0] = trackName;
            RecordStore.scores[0] = score;
            // The records are saved only when the list changed.
            RecordStore.save(flyingActivity.recordStorage);
        } else if (score >= RecordStore.scores[1]) {
            RecordStore.names[2] = RecordStore.names[1];
            RecordStore.scores[2] = RecordStore.scores[1];
            RecordStore.names[1] = trackName;
            RecordStore.scores[1] = score;
            RecordStore.save(flyingActivity.recordStorage);
        } else if (score >= RecordStore.scores[2]) {
            RecordStore.names[2] = trackName;
            RecordStore.scores[2] = score;
            RecordStore.save(flyingActivity.recordStorage);
        }
      }

      // keep the buildings reacting to the music
      updateSpectrum(frameDeltaSeconds);

      if (bandsReady) {
          for (int i = 12; i < 26; i++)
              buildings[i - 12].setLevel(bandLevels[i]);
      }

      // Enemies already in flight keep moving, but no new ones launch, because updateSpectrum
      // launches only while running.
      rockets.update(frameDeltaSeconds);
      spheres.update(frameDeltaSeconds);
      cubes.update(frameDeltaSeconds);

      // message board
      if ((endTimerStop -= frameDeltaSeconds) <= 0) {
        // Reached after 20 s, the last of the chain. Each else-if decrements its timer only when
        // every earlier timer is still above zero, so at most one fires per frame. Each is set to
        // 1000 s after firing, so it fires once, and the messages come at 0.5, 2, 4, 6, 8 and 10
        // s.
        endTimerStop = endTimerReset;
        stopPlayback();
      } else if ((endTimerTenSeconds -= frameDeltaSeconds) <= 0) {
          endTimerTenSeconds = endTimerReset;
          ((FlyingActivity) activity).endSequenceTenSeconds();
      } else if ((endTimerEightSeconds -= frameDeltaSeconds) <= 0) {
          endTimerEightSeconds = endTimerReset;
          ((FlyingActivity) activity).endSequenceEightSeconds();
      } else if ((endTimerSixSeconds -= frameDeltaSeconds) <= 0) {
          endTimerSixSeconds = endTimerReset;
          ((FlyingActivity) activity).endSequenceSixSeconds();
      } else if ((endTimerFourSeconds -= frameDeltaSeconds) <= 0) {
          endTimerFourSeconds = endTimerReset;
          ((FlyingActivity) activity).endSequenceFourSeconds();
        } else if ((endTimerTwoSeconds -= frameDeltaSeconds) <= 0) {
            endTimerTwoSeconds = endTimerReset;
            ((FlyingActivity) activity).endSequenceTwoSeconds();
        } else if ((endTimerHalfSecond -= frameDeltaSeconds) <= 0) {
            endTimerHalfSecond = endTimerReset;
            ((FlyingActivity) activity).endSequenceHalfSecond();
        }


      // While finishing, all running-state logic is skipped.
      return;
  }

  // count down before the run starts
  if (state == STATE_COUNTDOWN) {
    countdown -= frameDeltaSeconds;

    // At zero the run starts, and this same frame goes on into the running logic below.
    if (countdown <= 0) {
    state = STATE_RUNNING;
      ((FlyingActivity) activity).onGameStarted();
    }
  }

  // Aiming ends after 30 s and the timer is refilled for the next ring. A ring collected while
  // still aiming does not restart it.
  if (aiming) {
    aimingTimer -= frameDeltaSeconds;
    if (aimingTimer <= 0) {
      aiming = false;
      aimingTimer = aimingDuration;
    }
  }

  // touch handling
  if (touching) {
    // steer the ship by touch
      player.velocity.x = 2 * touchPoint.x;
      // Touch sets the velocity outright every frame: x at twice the touch x, y as given, and z
      // left as it was.
      player.velocity.y = touchPoint.y;
  } else if (!tiltSteering) {
    // slow down gracefully
      player.velocity.x *= 0.95f;
      // With no touch and no tilt, speed loses 5% per frame; at 60 fps about 95% is gone after one
      // second (0.95^60 ≈ 0.046).
      player.velocity.y *= 0.95f;
  }

// moving
  if (state == STATE_RUNNING) {
    // update player's position
    player.update(frameDeltaSeconds, aiming);
    // After a hit the ship is immune for immunityDuration (6 s) and flashes between color index 1
    // and 4 every 0.2 s. When the window ends, color 4 is put back if the flash left the ship on 1.
    if (immune) {
      immunityTimer -= frameDeltaSeconds;
      if (immunityTimer <= 0) {
        immune = false;
        // restore color
        if (flashOn) {
          for (int i = 0; i < player.model.getPartCount(); i++)
          player.model.getPart(i).setColorIndex(4);
        }
        immunityTimer = immunityDuration;
      } else {
        flashTimer -= frameDeltaSeconds;
        if (flashTimer <= 0) {
          flashOn = !flashOn;
          if (flashOn) {
          for (int i = 0; i < player.model.getPartCount(); i++)
          player.model.getPart(i).setColorIndex(1);
          } else {
            for (int i = 0; i < player.model.getPartCount(); i++)
          player.model.getPart(i).setColorIndex(4);
        }
        flashTimer = flashInterval;
        }
      }
    }
  }

// automatic fire while the delay lasts
  autoFireTime -= frameDeltaSeconds;
  // autoFireTime keeps falling below 0 once it is spent, so only a new setAutoFireTime value
  // restarts firing.
  if (autoFireTime > 0) {
    autoFireTimer -= frameDeltaSeconds;
    if (autoFireTimer <= 0) {
      if (state == STATE_RUNNING) {
        // During the countdown the timer still cycles, but no shot is fired.
        fireAtTargets();
      }
      autoFireTimer = autoFireInterval;
    }
  }

// audio spectrums
updateSpectrum(frameDeltaSeconds);
// particles
if (bandsReady) {

// Bands 12 to 25 map to buildings 0 to 13.
for (int i = 12; i < 26; i++)
    buildings[i - 12].setLevel(bandLevels[i]);
}
    // Spawning also runs during the countdown, so targets can be waiting when the run starts.
    spawnTimer -= frameDeltaSeconds;
    if (spawnTimer <= 0) {
        // slotPositions[slot] holds one more than the spawn position used by that slot's target,
        // and a slot counts as free when its entry is 0. If the drawn position is already held by
        // some slot, nothing spawns this 2.5 s period.
        int position = spawnRandom.nextInt(6);
        boolean taken = false;
        // skip when this position is already taken
        for (int i = 0; i < 6; i++) {
            if (slotPositions[i] == position + 1) {
                taken = true;
                break;
            }
        }
        if (!taken) {
            // pick a random slot; only a free one is used
            int slot = spawnRandom.nextInt(6);
            // If the drawn slot is busy, this attempt is dropped as well.
            if (slotPositions[slot] == 0) {
            slotPositions[slot] = position + 1;

                      // map slot to instance
                      switch (slot) {
                          case 0:
                              ringTargets.spawn(spawnPositions[position].x, spawnPositions[position].y, spawnPositions[position].z);
                              break;
                          case 1:
                              bonusTargets1000.spawn(spawnPositions[position].x, spawnPositions[position].y, spawnPositions[position].z);
                              break;
                          case 2:
                              bonusTargets5000.spawn(spawnPositions[position].x, spawnPositions[position].y, spawnPositions[position].z);
                              break;
                          case 3:
                              bonusTargets40000.spawn(spawnPositions[position].x, spawnPositions[position].y, spawnPositions[position].z);
                              break;
                          case 4:
                              // With five lives no ship is spawned, and the slot is freed again at
                              // once.
                              if (lives < 5)
                                  shipTargets.spawn(spawnPositions[position].x, spawnPositions[position].y, spawnPositions[position].z);
                              else {
                                  slotPositions[4] = 0;
                              }
                              break;
                          case 5:
                              bonusTargets2500.spawn(spawnPositions[position].x, spawnPositions[position].y, spawnPositions[position].z);
                              break;
                      }
            }
                  }
                  // The timer is reset after every attempt, whether or not a target spawned.
                  spawnTimer = 2.5f;

              }

// particles update
    shots.update(frameDeltaSeconds);
    // Every system moves before the collision tests below.
    rockets.update(frameDeltaSeconds);
    spheres.update(frameDeltaSeconds);
    cubes.update(frameDeltaSeconds);
    ringTargets.update(frameDeltaSeconds);
    shipTargets.update(frameDeltaSeconds);
    bonusTargets5000.update(frameDeltaSeconds);
    bonusTargets1000.update(frameDeltaSeconds);
    bonusTargets2500.update(frameDeltaSeconds);
    bonusTargets40000.update(frameDeltaSeconds);

// collect targets the ship flies through
    shipPos.x = player.model.getPosition().x * -1;
    shipPos.y = player.model.getPosition().y;
    shipPos.z = player.model.getPosition().z;

    // The model's x was negated above so it matches particle coordinates. Each target emitter
    // holds one particle, so only index 0 is checked.
    for (int i = 0; i < 1; i++) {
      if (ringTargets.alive[i]) {
        // ringTargets
        targetPos.x = ringTargets.positions[i].x;
        targetPos.y = ringTargets.positions[i].y;
        targetPos.z = ringTargets.positions[i].z;
        // Collecting a ring turns on aiming and frees slot 0 so a new ring can spawn. The far-away
        // position keeps the dead particle out of later box tests.
        if (isNear(targetPos, shipPos, collectRadius)) {
      // move the target out of sight
        aiming = true;
        ringTargets.alive[i] = false;
            ringTargets.positions[i].set(300, 300, 300);
        slotPositions[0] = 0;
        }
      }
    }


    for (int i = 0; i < 1; i++) {
        if (bonusTargets1000.alive[i]) {
        // bonusTargets1000
        targetPos.x = bonusTargets1000.positions[i].x;
        targetPos.y = bonusTargets1000.positions[i].y;
        targetPos.z = bonusTargets1000.positions[i].z;
        if (isNear(targetPos, shipPos, collectRadius)) {
      // move the target out of sight
        score += 1000;
        bonusTargets1000.alive[i] = false;
            bonusTargets1000.positions[i].set(300, 300, 300);
          // Freeing slot 1 lets the spawner use this slot again, and the position it held becomes
          // free too.
          slotPositions[1] = 0;
        }
      }
    }

    for (int i = 0; i < 1; i++) {
        if (bonusTargets5000.alive[i]) {
        // bonusTargets5000
        targetPos.x = bonusTargets5000.positions[i].x;
        targetPos.y = bonusTargets5000.positions[i].y;
        targetPos.z = bonusTargets5000.positions[i].z;
        if (isNear(targetPos, shipPos, collectRadius)) {
      // move the target out of sight
        score += 5000;
        bonusTargets5000.alive[i] = false;
            bonusTargets5000.positions[i].set(300, 300, 300);
          slotPositions[2] = 0;
      }
    }
    }

    for (int i = 0; i < 1; i++) {
        if (bonusTargets40000.alive[i]) {
        // bonusTargets40000
        targetPos.x = bonusTargets40000.positions[i].x;
        targetPos.y = bonusTargets40000.positions[i].y;
        targetPos.z = bonusTargets40000.positions[i].z;
        if (isNear(targetPos, shipPos, collectRadius)) {
      // move the target out of sight
        score += 40000;
        bonusTargets40000.alive[i] = false;
            bonusTargets40000.positions[i].set(300, 300, 300);
          slotPositions[3] = 0;
        }
      }
    }

    for (int i = 0; i < 1; i++) {
        if (shipTargets.alive[i]) {
        // shipTargets
        targetPos.x = shipTargets.positions[i].x;
        targetPos.y = shipTargets.positions[i].y;
        targetPos.z = shipTargets.positions[i].z;
        // A ship pickup adds a life only below 5, the same limit the spawner uses.
        if (isNear(targetPos, shipPos, collectRadius)) {
      // move the target out of sight
        if (lives < 5)
          lives++;
        shipTargets.alive[i] = false;
            shipTargets.positions[i].set(300, 300, 300);
      slotPositions[4] = 0;
    }
      }
    }

    for (int i = 0; i < 1; i++) {
        if (bonusTargets2500.alive[i]) {
        // bonusTargets2500
        targetPos.x = bonusTargets2500.positions[i].x;
        targetPos.y = bonusTargets2500.positions[i].y;
        targetPos.z = bonusTargets2500.positions[i].z;
        if (isNear(targetPos, shipPos, collectRadius)) {
      // move the target out of sight
        score += 2500;
        bonusTargets2500.alive[i] = false;
            bonusTargets2500.positions[i].set(300, 300, 300);
          slotPositions[5] = 0;
        }
      }
    }


// a fired particle destroys the first rocket, sphere or cube it touches
  // loop through particles
    for (int shot = 0; shot < 120; shot++) {
    // The shot loop runs to 120 to match the shot capacity set in loadScene; the inner loop runs
    // to 40 to match each enemy system.
    if (shots.alive[shot]) {
      // get current particle position
      projectilePos.x = shots.positions[shot].x;
      projectilePos.y = shots.positions[shot].y;
      projectilePos.z = shots.positions[shot].z;
      boolean hit = false;

    // At each index, rocket, sphere and cube are tested in that order before moving to the next
    // index.
    for (int i = 0; i < 40; i++) {
        // A hit moves the enemy from state 2 to 3, so this test skips it afterwards.
        if (rockets.state[i] == 2 && rockets.alive[i] && isNear(projectilePos, rockets.positions[i], shotRadius)) {
          rockets.state[i] = 3;
        } else if (spheres.state[i] == 2 && spheres.alive[i] && isNear(projectilePos, spheres.positions[i], shotRadius)) {
          spheres.state[i] = 3;
        } else if (cubes.state[i] == 2 && cubes.alive[i] && isNear(projectilePos, cubes.positions[i], shotRadius)) {
          cubes.state[i] = 3;
        } else {
          // With no match at this index the search goes on. A match falls through to scoring and
          // ends the search, so one shot destroys at most one enemy.
          continue;
        }
        score += 100.0f;
        hit = true;
        break;
    }
      if (hit) {
          // Only a shot that hit is reset; the others keep flying.
          shots.resetParticle(shot);
      }
  }
}

 // rockets, spheres and cubes hitting the ship
    shipPos.x = player.model.getPosition().x * -1;
    shipPos.y = player.model.getPosition().y;
    shipPos.z = player.model.getPosition().z;

    // All three kinds are tested at every index, so one frame can register several hits. Only the
    // first hit outside an immunity window costs a life. Later hits add score but do not lengthen
    // the window, since immunityTimer is not reset here.
    for (int i = 0; i < 40; i++) {
    if (rockets.state[i] == 2 && rockets.alive[i] && isNear(shipPos, rockets.positions[i], hitRadius)) {
          rockets.state[i] = 3;
      if (!immune) {
              lives--;

      }
      immune = true;
            score += 100.0f;
        }

        if (spheres.state[i] == 2 && spheres.alive[i] && isNear(shipPos, spheres.positions[i], hitRadius)) {
            spheres.state[i] = 3;
        if (!immune) {
                  lives--;
        }
        immune = true;
            score += 100.0f;
    }

        if (cubes.state[i] == 2 && cubes.alive[i] && isNear(shipPos, cubes.positions[i], hitRadius)) {
            cubes.state[i] = 3;
        if (!immune) {
                  lives--;
            }
        immune = true;
            score += 100.0f;
    }

  }

  // Tested after every hit of the frame. Lives drop only while not immune, so at most one life is
  // lost per immunity window.
  if (lives == 0) {
      state = STATE_FINISH;
  }


  // report a changed life count
  if (lastLives != lives) {
      ((FlyingActivity) activity).showLives(lives);
      // The count is reported only when it changes.
      lastLives = lives;
  }

  if (lastScore != score) {
      // The score text is padded with spaces and sent as inactive; showStatus drops it if it
      // matches the last text sent.
      statusText = "  " + score + " ";
      showStatus(statusText, false);
      lastScore = score;
    }

  statusTimer -= frameDeltaSeconds;

  if (statusTimer <= 0) {
      if (state == STATE_COUNTDOWN) {
      // Truncation means 3.4 s shows " 3 " and the last second before the start shows a blank.
      int seconds = (int) countdown;
        if (seconds == 0)
        statusText = " ";
        else
        statusText = " " + seconds + " ";
          showStatus(statusText, true);
      }
      statusTimer = statusInterval;
    }

  // check if the track is finished
    musicPosTimer -= frameDeltaSeconds;
    if (musicPosTimer <= 0) {
    // The byte position is compared with the length read in onSurfaceCreated; reaching it ends the
    // run the same way as losing all lives.
    long pos = BASS.BASS_ChannelGetPosition(streamHandle, BASS.BASS_POS_BYTE);
    if (pos >= trackLength) {
      state = STATE_FINISH;
    }
    musicPosTimer = musicPosInterval;
  }
}


    /**
     * Tells the activity that loading has begun, runs the base setup, and reports that the scene
     * is loaded. On the first call only, it then sets up audio and starts playback, and a failure
     * to init or play goes straight to stopPlayback.
     */
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        try{
            ((FlyingActivity) activity).onSceneLoading();
        // load textures
        super.onSurfaceCreated(unused, config);

            ((FlyingActivity) activity).onSceneLoaded();

            // start the audio only once
            if (loadPhase == loadIdle) {
                // Moved before initAudio runs, so even a failed setup is not retried on a later
                // surface.
                loadPhase = loadReady;

                if (initAudio()) {

                    // Length in bytes, the same unit the frame loop asks for with BASS_POS_BYTE.
                    trackLength = BASS.BASS_ChannelGetLength(streamHandle, BASS.BASS_POS_BYTE);

                    // make playback start
                    if (!BASS.BASS_ChannelPlay(streamHandle, false)) {
                        stopPlayback();
                    }

                } else {
                    stopPlayback();
                }
            }
        } catch (Exception e) {
        }

    }

  // ship controls
    public void dragShip(float x, float y, float z) {
            // Tilt input from a sensor. It is ignored before the scene is ready and outside the
            // running state, so the zero point is the first reading taken after the countdown.
            if (ready && state == STATE_RUNNING) {
                // The zero point is taken even when touching or with tilt steering off.
                if (tiltZero == null)
                    tiltZero = new Vec3(x, y, z);

                // Sensor input applies only with tilt steering on and not while touching. The first
                // reading is the zero point. Velocity is (2x, y, z) minus that reading with its
                // x doubled too, times 0.02; for example, a first x of 0 and a current x of 1 give
                // 0.04, and the first orientation gives 0.
                if (tiltSteering && !touching) {
                  player.velocity.set(x * 2, y, z);
                    // subtract the first reading
                  player.velocity.x -= tiltZero.x * 2;
                  player.velocity.y -= tiltZero.y;
                  player.velocity.z -= tiltZero.z;
                    // dont move so fast
                  player.velocity.scale(0.02f);
                }
        }
    }

  /**
   * Only stores settings and prepares the BASS buffers; scene and audio are created later by
   * loadScene and onSurfaceCreated. sampleRate feeds both BASS_Init and fftScale, so the band
   * edges depend on it.
   */
  public FlyingRenderer(Context context, String trackName, String trackFile, boolean tiltSteering) {
    super(context);
    setFrameRate(60);
    state = STATE_COUNTDOWN;
    this.trackName = trackName; // track name
    this.trackFile = trackFile;
    this.tiltSteering = tiltSteering;
    // bass
    sampleRate = 44100;
    effectHandles = new int[4];
    // bin = Hz * 1024 / 44100; for example, 615 Hz is about 14.3 bins.
    fftScale = 1024.0f / sampleRate;
    fftBuffer = ByteBuffer.allocateDirect(2048);
    // The order is set before any float view is taken, because asFloatBuffer uses the buffer's
    // byte order.
    fftBuffer.order(ByteOrder.LITTLE_ENDIAN);
    fftData = new float[512];
    // when to refresh
    spectrumInterval = 0.02f;
    spectrumTimer = spectrumInterval;
    // init
    trackLength = 0;
  }

  /**
   * Changes only the gain of an EQ (effect 0 to 2) or the mix of the reverb (3). It reads the
   * effect's current parameters first, so the centre and bandwidth set in initAudio are kept, then
   * changes one field and writes them back.
   */
  private void applyEffect(int level, int effect) {
    Object params;
    if (effect < 3) { // eq
      BASS_DX8_PARAMEQ p = new BASS_DX8_PARAMEQ();
      params = p;
      BASS.BASS_FXGetParameters(effectHandles[effect], p);
      // The EQ gain in dB is level - 10, so level 10 gives 0 dB and level 0 gives -10 dB.
      p.fGain = level - 10;
    } else { // reverb
          BASS_DX8_REVERB p = new BASS_DX8_REVERB();
      params = p;
      BASS.BASS_FXGetParameters(effectHandles[effect], p);
      if (level != 0) {
        // This is the natural log: level 20 gives 0 and level 10 gives 20*ln(0.5) ≈ -13.9. Level 0
        // is handled separately because log(0) is negative infinity.
        p.fReverbMix = (float) (Math.log(level / 20.0) * 20.0);
      } else {
        // -96 dB is the quietest reverb mix and is used for level 0.
        p.fReverbMix = -96;
      }
    }
    // set the effect with new params
    BASS.BASS_FXSetParameters(effectHandles[effect], params);
  }

    // show message on the status area
    private void showStatus(String text, boolean active) {
        // Text equal to the last one sent is not sent again. Null or empty text is ignored and
        // leaves lastStatus unchanged.
        if (lastStatus.equals(text))
            return;
    if (text == null || text.length() == 0)
      return;
    else {
            ((FlyingActivity) activity).setStatusText(text, active);
      lastStatus = text;
    }
  }

    // stop playback and initiate shut down
    private void stopPlayback() {
    // BASS_Free releases the device and the streams made on it, so streamHandle cannot be used
    // after this; the activity is told afterwards.
    BASS.BASS_Stop();
    BASS.BASS_Free();
    ((FlyingActivity) activity).onPlaybackStopped();
  }

    // init audio object
    private boolean initAudio() {
    // init device
    if (!BASS.BASS_Init(-1, sampleRate, 0))
      return false;
    // Any earlier handle is freed first, with both calls, because the handle may come from either
    // StreamCreateFile or MusicLoad.
    BASS.BASS_MusicFree(streamHandle);
    BASS.BASS_StreamFree(streamHandle);
    // bundled tracks come from the assets, others from a file
      if (trackFile.equals(MeVsMusicActivity.SUNSET_TRACK) || trackFile.equals(MeVsMusicActivity.FEELS_GOOD_TRACK)) {
          // The two bundled track names load through the asset manager, and any other value is
          // treated as a file path. In both cases a failed stream creation falls back to loading
          // the file as a module, and failing both returns false.
          streamHandle = BASS.BASS_StreamCreateFile(new Asset(activity.getAssets(), trackFile), 0, 0, 0);

          if (streamHandle == 0) {
              streamHandle = BASS.BASS_MusicLoad(new Asset(activity.getAssets(), trackFile), 0, 0, 512, 1);
          if (streamHandle == 0)
            return false;
        }
      }
      else {
          streamHandle = BASS.BASS_StreamCreateFile(trackFile, 0, 0, 0);
      if (streamHandle == 0) {
          streamHandle = BASS.BASS_MusicLoad(trackFile, 0, 0, 512, 1);
        if (streamHandle == 0)
          return false;
      }
    }
    // add three peak equalizers and a reverb
        effectHandles[0] = BASS.BASS_ChannelSetFX(streamHandle, BASS.BASS_FX_DX8_PARAMEQ, 0);
        // The effects are stored in the same order that applyEffect indexes them.
        effectHandles[1] = BASS.BASS_ChannelSetFX(streamHandle, BASS.BASS_FX_DX8_PARAMEQ, 0);
        effectHandles[2] = BASS.BASS_ChannelSetFX(streamHandle, BASS.BASS_FX_DX8_PARAMEQ, 0);
        effectHandles[3] = BASS.BASS_ChannelSetFX(streamHandle, BASS.BASS_FX_DX8_REVERB, 0);
    //prepare parameters for peak equalizers
        BASS_DX8_PARAMEQ p = new BASS_DX8_PARAMEQ();
    // One parameter object is reused for all three bands, so gain and bandwidth stay the same and
    // only the centre changes between calls.
    p.fGain = 0;
    // In DX8 parametric EQs the bandwidth is given in semitones.
    p.fBandwidth = 18;
    // low
    p.fCenter = 125;
        BASS.BASS_FXSetParameters(effectHandles[0], p);
    // mid
    p.fCenter = 1000;
        BASS.BASS_FXSetParameters(effectHandles[1], p);
    // high
    p.fCenter = 8000;
        BASS.BASS_FXSetParameters(effectHandles[2], p);
    // apply defaults
    applyEffect(10, 0);
    // Level 10 gives 0 dB on each EQ, and level 0 turns the reverb mix fully down.
    applyEffect(10, 1);
    applyEffect(10, 2);
    applyEffect(0, 3);

    return true;
  }


    /**
     * Builds the city, fourteen buildings, the ship and its lights, the follow camera, the shot
     * field, the three enemy systems and six single-particle targets, adding each to the scene.
     * The capacities set here (120 shots, 40 per enemy system, 1 per target) are the loop bounds
     * that onDrawFrame and fireAtTargets rely on.
     */
    @Override
    protected void loadScene() {
        try{
        // creating sky shaped building, individual building, player object and camera
        city = new City();
            buildings = new Building[COLUMN_COUNT];
            columnPositions = new Vec3[COLUMN_COUNT];
            for (int i = 0; i < COLUMN_COUNT; i++) {
            // Every building starts at the same point; setup gives each its index later, and only
            // after that are positions copied.
            buildings[i] = new Building(new Vec3(0, -99.5f, 0));
        }

        Vec3 playerPosition = new Vec3(0, -93f, 88);

        player = new Player(playerPosition);

        // city model
            city.load(activity.getResources(), textures);
            addObject(city.model);

        // texture for sky buildings
            Texture buildingTexture = textures.load(BitmapFactory.decodeResource(activity.getResources(), R.drawable.building3));

        // preparing buildings
        for (int i = 0; i < COLUMN_COUNT; i++) {
            buildings[i].setup(i, buildingTexture);
            // Copied after setup, so columnPositions holds each column's position as setup left
            // it.
            columnPositions[i] = new Vec3(buildings[i].body.getPosition());
            addObject(buildings[i].body);
        }

        player.load(activity.getResources(), textures);
          addObject(player.model);

          for (int i = 0; i < player.lights.length; i++) {
              addObject(player.lights[i]);
      }

        Vec3 cameraPosition = new Vec3(0f, 0.6f, 3);
        float cameraSpeed = 0.05f;

      // The camera follows the ship model, starting from cameraPosition with cameraSpeed as its
      // speed.
      camera = new FollowCamera(cameraPosition, cameraSpeed, player.model);

        // max view distance
        camera.setViewDistance(2000f);

        // shots
        Texture shotTexture = textures.load(BitmapFactory.decodeResource(activity.getResources(), R.drawable.flare));

        // 120 shots; the collision loop in onDrawFrame uses the same bound.
        shots = new ParticleField(120);
        shots.setRenderer(new FieldRenderer());

        shots.setTexture(shotTexture);

        shots.setRange(800);

          // add new particle system to scene
        addObject(shots);

        // rocket sparkles
        Texture rocketTexture = textures.load(BitmapFactory.decodeResource(activity.getResources(), R.drawable.c4));
            rockets = new SparkSystem(40);
            rockets.setRenderer(new SparkRenderer2(true));
        rockets.setTexture(rocketTexture);
        rockets.setRange(2400);
          addObject(rockets);

        // rocket spheres
          Texture sphereTexture = textures.load(BitmapFactory.decodeResource(activity.getResources(), R.drawable.c5));

          spheres = new FlameSystem(40);
          spheres.setRenderer(new FlameRenderer(true));

          spheres.setTexture(sphereTexture);
          spheres.setRange(2400);
          addObject(spheres);

          // cubes
          Texture cubeTexture = textures.load(BitmapFactory.decodeResource(activity.getResources(), R.drawable.c6));

          cubes = new SparkSystem2(40);
          cubes.setRenderer(new SparkRenderer3(true));

          cubes.setTexture(cubeTexture);
          cubes.setRange(2400);
          addObject(cubes);

          // Each spawn point sits one unit above a column and 5 units (columnSpacing / 5) before
          // or behind it along z. This needs columnPositions, so it must come after the building
          // loop.
          spawnPositions[0] = new Vec3(columnPositions[0].x, columnPositions[0].y + 1, columnPositions[0].z - columnSpacing / 5);
          spawnPositions[1] = new Vec3(columnPositions[12].x, columnPositions[12].y + 1, columnPositions[12].z + columnSpacing / 5);
          spawnPositions[2] = new Vec3(columnPositions[5].x, columnPositions[5].y + 1, columnPositions[5].z - columnSpacing / 5);
          spawnPositions[3] = new Vec3(columnPositions[10].x, columnPositions[10].y + 1, columnPositions[10].z - columnSpacing / 5);
          spawnPositions[4] = new Vec3(columnPositions[2].x, columnPositions[2].y + 1, columnPositions[2].z + columnSpacing / 5);
          spawnPositions[5] = new Vec3(columnPositions[7].x, columnPositions[7].y + 1, columnPositions[7].z + columnSpacing / 5);

          // space targets
          Texture ringTexture = textures.load(BitmapFactory.decodeResource(activity.getResources(), R.drawable.threerings));
          ringTargets = new SparkEmitter(1);
          ringTargets.setRenderer(new SparkShader(true));

          ringTargets.setTexture(ringTexture);
          ringTargets.setRange(2400);
          addObject(ringTargets);

          Texture shipTexture = textures.load(BitmapFactory.decodeResource(activity.getResources(), R.drawable.bship));
          shipTargets = new SnowEmitter(1);
          shipTargets.setRenderer(new SnowShader(true));

          shipTargets.setTexture(shipTexture);
          shipTargets.setRange(2400);
          addObject(shipTargets);

          Texture bonusTexture5000 = textures.load(BitmapFactory.decodeResource(activity.getResources(), R.drawable.b5knew));
          bonusTargets5000 = new FireEmitter(1);
          bonusTargets5000.setRenderer(new FireShader(true));

          bonusTargets5000.setTexture(bonusTexture5000);
          bonusTargets5000.setRange(2400);
          addObject(bonusTargets5000);

          Texture bonusTexture1000 = textures.load(BitmapFactory.decodeResource(activity.getResources(), R.drawable.b1knew));
          bonusTargets1000 = new SmokeEmitter(1);
          bonusTargets1000.setRenderer(new SmokeShader(true));

          bonusTargets1000.setTexture(bonusTexture1000);
          bonusTargets1000.setRange(2400);
          addObject(bonusTargets1000);

          Texture bonusTexture2500 = textures.load(BitmapFactory.decodeResource(activity.getResources(), R.drawable.b25knew));
          bonusTargets2500 = new SparkParticles(1);
          bonusTargets2500.setRenderer(new SparkRenderer(true));

          bonusTargets2500.setTexture(bonusTexture2500);
          bonusTargets2500.setRange(2400);
          addObject(bonusTargets2500);

          Texture bonusTexture40000 = textures.load(BitmapFactory.decodeResource(activity.getResources(), R.drawable.b40knew));
          bonusTargets40000 = new DustParticles(1);
          bonusTargets40000.setRenderer(new DustRenderer(true));

          bonusTargets40000.setTexture(bonusTexture40000);
          bonusTargets40000.setRange(2400);
          addObject(bonusTargets40000);

          // timer
          lastFrameTime = System.currentTimeMillis();

            // Set last, so if any step above throws, ready stays false and input keeps being
            // ignored.
            ready = true;
        }catch (Exception e){

        }


  }


    // true when the points differ by at most distance on every axis
    boolean isNear(Vec3 position, Vec3 sourcePosition, float distance) {
    // A box test, not a sphere: each axis difference must be at most distance, and the edge counts
    // as near. With distance 2, differences (1.5, 1.9, 0.2) pass and (2.1, 0, 0) fail, while a
    // diagonal of up to 2√3 ≈ 3.46 still passes.
    float t = Math.abs((sourcePosition.x - position.x));
    if (t > distance)
        return false;
    else
    {
        t = Math.abs((sourcePosition.y - position.y));
      if (t > distance)
          return false;
    else
      {
            t = Math.abs((sourcePosition.z - position.z));
        if (t > distance)
            return false;
        else
            return true;
      }
    }
  }

/**
 * Only a call with false ends touch steering; setTouchPoint always turns it back on.
 */
public void setTouching(boolean touching) {
    this.touching = touching;
  }

/**
 * Takes effect on the next frame, which stops playback once and then leaves every later frame
 * idle.
 */
public void finishGame() {
    state = STATE_END;
  }

/**
 * Stores the point used as the touch velocity and marks the screen as touched.
 */
public void setTouchPoint(float x, float y) {
    touchPoint.x = x;
    touchPoint.y = y;
    touching = true;

  }


/**
 * Fires at once, but only when ready and running. While aiming, it sends one shot toward every
 * live enemy in state 2 that lies ahead of the ship, checking rocket, sphere and cube at each
 * index. Otherwise it sends one level shot along the ship's heading.
 */
public void fireAtTargets() {
if (ready && state == STATE_RUNNING) {
  // setup aim
  if (aiming) {
    // aim at every live rocket, sphere and cube
    for (int i = 0; i < 40; i++) {
        if (rockets.state[i] == 2) {
        if (rockets.alive[i]) {
        targetAhead = false;
        // The z difference decides whether an enemy is ahead. For a ship at z 88 with direction
        // -1, an enemy at z 40 gives -48 and is fired at, while one at z 100 gives 12 and is
        // skipped.
        aimVector.z = rockets.positions[i].z;
        aimVector.z -= player.model.getZ();

        // only aim at targets ahead of the ship
        if (player.direction < 0 && aimVector.z < 0 || player.direction > 0 && aimVector.z > 0)
          targetAhead = true;
        if (targetAhead) {
          // having player pos and direction
          // 're-create' aiming line and send to particles emitter
          aimVector.x = rockets.positions[i].x * -1;
          aimVector.y = rockets.positions[i].y;
          // After the two negations, x equals the target x plus the model x. That is the target x
          // minus the emission x (the model x negated), so the vector runs from the shot's start
          // to the enemy before it is normalized.
          aimVector.x -= player.model.getX();
          aimVector.y -= player.model.getY();
          aimVector.x *= -1;
          aimVector.normalize();

          // fire a particle along the aim line
          shots.emit(aimVector.x, aimVector.y, aimVector.z, player.model.getX() * -1, player.model.getY(), player.model.getZ(), true);
        }
      }
    }

      // Spheres and cubes repeat the rocket steps at the same index, so one call can fire up to
      // three shots per index.
      if (spheres.state[i] == 2) {
      // check spheres
        if (spheres.alive[i]) {
            targetAhead = false;
            aimVector.z = spheres.positions[i].z;
            aimVector.z -= player.model.getZ();

            // only aim at targets ahead of the ship
            if (player.direction < 0 && aimVector.z < 0 || player.direction > 0 && aimVector.z > 0)
              targetAhead = true;
            if (targetAhead) {

                aimVector.x = spheres.positions[i].x * -1;
                aimVector.y = spheres.positions[i].y;
                aimVector.x -= player.model.getX();
                aimVector.y -= player.model.getY();
                aimVector.x *= -1;
                aimVector.normalize();
        // fire a particle along the aim line
                shots.emit(aimVector.x, aimVector.y, aimVector.z, player.model.getX() * -1, player.model.getY(), player.model.getZ(), true);
      }
    }

    }

        if (cubes.state[i] == 2) {
      // check cubes
        if (cubes.alive[i]) {
            targetAhead = false;
            aimVector.z = cubes.positions[i].z;
            aimVector.z -= player.model.getZ();

            // only aim at targets ahead of the ship
            if (player.direction < 0 && aimVector.z < 0 || player.direction > 0 && aimVector.z > 0)
              targetAhead = true;
            if (targetAhead) {

        aimVector.x = cubes.positions[i].x * -1;
                aimVector.y = cubes.positions[i].y;
        aimVector.x -= player.model.getX();
                aimVector.y -= player.model.getY();
        aimVector.x *= -1;
        aimVector.normalize();
// fire a particle along the aim line
                shots.emit(aimVector.x, aimVector.y, aimVector.z, player.model.getX() * -1, player.model.getY(), player.model.getZ(), true);
        }
    }

    }

  }
  } else {
    // not aiming: fire along the ship's heading
      aimVector.copyFrom(player.heading);
    // Dropping y keeps the shot level, and negating x puts the heading into particle coordinates.
    // The heading was copied first, so the player's own vector is not changed.
    aimVector.y = 0;
    aimVector.x *= -1;
    aimVector.normalize();
        shots.emit(aimVector.x, aimVector.y, aimVector.z, player.model.getX() * -1, player.model.getY(), player.model.getZ(), false);
    }
  }

}

/**
 * Starts or restarts automatic fire for the given number of seconds; a value of 0 or less stops it
 * from the next frame.
 */
public void setAutoFireTime(float seconds) {
autoFireTime = seconds;
}


}
