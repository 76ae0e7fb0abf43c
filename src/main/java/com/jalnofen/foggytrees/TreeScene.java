/*
 * Draws the wallpaper: video frames through FoggyMeshRenderer's mesh with a shader built from the
 * saved settings, plus touch ripples, particle effects and horizontal scrolling. create() loads
 * sounds, video, particles and the stage, then resetScene() reads the preferences and rebuilds the
 * shader, and layoutScene() sizes the root group and the scroll grid from the video's scaled size;
 * resize() reruns them when settings or the screen size changed. render() throttles the frame,
 * turns the root group's position into offsets, advances ripples and draws mesh and particles.
 * Gesture callbacks start ripples, particles and scroll moves, sharing state through the static
 * ScreenState and EffectSettings.
 */
package com.jalnofen.foggytrees;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quametor.ActivitySetting;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;
import com.video.VideoPlayer;
import com.video.VideoSource;

import java.io.FileNotFoundException;
import java.util.Random;

public class TreeScene implements ApplicationListener, GestureDetector.GestureListener, PlaybackListener {
	ShaderProgram shader;
	int texture0Location;
	int texture1Location;
	int projTransLocation;
	int matrixLocation;
	int lightLocation;
	int alphaLocation;
	/**
	 * offsetX and offsetY are the root group's displacement from its laid-out position as a
	 * fraction of its size; baseX, baseY and the reciprocal sizes scaleX, scaleY are set in
	 * layoutScene().
	 */
	float offsetX;
	float offsetY;
	float baseX;
	float baseY;
	float scaleX;
	float scaleY;
	/**
	 * Each scene owns its video. Being static, startTime is shared by every TreeScene, including
	 * those of preview and home-screen engines.
	 */
	public VideoSource video;
	public static long startTime;
	Stage stage;
	Group rootGroup;
	Table table;
	SpriteBatch spriteBatch;
	ParticleEffect particleEffect;
	ParticleEffectPool particlePool;
	Array<ParticleEffectPool.PooledEffect> particles;
	Sound rippleSound1;
	Sound rippleSound2;
	Sound panSound;
	/**
	 * End time of the previous throttle() call; zero at first, so the first frame never sleeps.
	 */
	long lastFrameMillis;
	Context context;
	String mediaType = "texture";
	/**
	 * Divisor in spawnRipple's normalisation about the screen centre; at 1 a touch keeps its
	 * screen fraction.
	 */
	float zoom = 1;
	boolean parallax = false;
	boolean invertColor = false;
	boolean autoColor = false;
	boolean light = false;
	boolean particleTouch = true;
	boolean localImage = false;
	boolean particleEnabled = false;
	boolean ripple = true;
	boolean rippleDrag = true;
	boolean saving = false;
	boolean scroll = true;
	int rippleSize;
	/**
	 * Number of scroll steps across the video, set to 4, 6 or 8 in layoutScene(); updateScroll
	 * keeps scrollIndex within plus or minus half of it.
	 */
	int sampleCount = 4;
	int rippleSoundIndex;
	float particleSize;
	float particleSpeed;
	int particleQuantity;
	String packageName;
	Matrix4 projection = new Matrix4();
	/**
	 * Position of the last ripple rather than the last touch event, because spawnRipple updates it
	 * only when it makes a ripple; touchDown also sets it.
	 */
	float lastTouchX = 0;
	float lastTouchY = 0;
	Vector3 rippleCenter = new Vector3();
	Random random = new Random();
	public String videoPath = "";
	boolean particlesStarted = false;
	/**
	 * Seconds since the last automatic ripple; updateRipple spawns one at a random point once it
	 * reaches 6.
	 */
	float rippleTimer = 0;
	/**
	 * Counts down in seconds from 2, which every ripple restores; below zero the ripple effect is
	 * switched off.
	 */
	float rippleStrength = 2;
	boolean particlesDone = false;
	int colorIndex;
	int particlePath;
	/**
	 * 10 is neutral: render() sends 0.5 + brightness * 0.05 to u_light, so 10 gives 1.0 and 4
	 * gives 0.7, and at 10 the brightness feature is left out of the shader.
	 */
	int brightness;
	SharedPreferences prefs;
	float[] clearColor = {0, 0, 0};
	
	/**
	 * Registers with the shared static controller; a scene constructed later replaces this one as
	 * the listener.
	 */
	TreeScene(Context context) {
		this.context = context;
		packageName = context.getPackageName();
		prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		FoggyTreesService.playbackController.setListener(this);
	}
	
	@Override
	public void pause() {
		// video is null if create() returned before creating the player.
		if (video != null && video.isPlaying()) video.pause();
	}
	
	@Override
	public void resume() {
		// Resumes the player whenever one exists, whether or not pause() had paused it.
		if (video != null) video.resume();
	}
	
	@Override
	public void create() {
		// With any other package-name length nothing below is created, and resize(int, int) and render()
		// rely on these fields.
		if (packageName.length() == 23) videoPath = "texture/" + "ft" + ".mp4";
		else return;
		rippleSound1 = Gdx.audio.newSound(Gdx.files.internal("sound/drop1.ogg"));
		rippleSound2 = Gdx.audio.newSound(Gdx.files.internal("sound/drop2.ogg"));
		panSound = Gdx.audio.newSound(Gdx.files.internal("sound/pan.ogg"));
		// video is assigned before loadVideo, so when the file is missing it stays non-null and
		// layoutScene() and render() still use that player.
		try {
			video = new VideoPlayer();
			video.loadVideo(context, videoPath);
		} catch (FileNotFoundException e) {
			// a missing video file is ignored
		}
		spriteBatch = new SpriteBatch();
		particleEffect = new ParticleEffect();
		particleEffect.load(Gdx.files.internal("item/item.p"), Gdx.files.internal("item"));
		// Starts with room for 5 effects and keeps at most 20 freed ones for reuse.
		particlePool = new ParticleEffectPool(particleEffect, 5, 20);
		particles = new Array<ParticleEffectPool.PooledEffect>();
		stage = new Stage();
		rootGroup = new Group();
		table = new Table();
		// Order matters: resetScene loads ripple and rippleSize, which layoutScene passes to
		// FoggyMeshRenderer.initialize. It also builds the shader used by render().
		resetScene();
		layoutScene();
		// With culling on and front faces culled, only triangles OpenGL classes as back-facing are
		// drawn, so the mesh winding has to agree.
		Gdx.gl.glEnable(GL20.GL_TEXTURE_2D);
		Gdx.gl.glEnable(GL20.GL_CULL_FACE);
		Gdx.gl.glCullFace(GL20.GL_FRONT);
		// Input goes only to the gesture detector, which calls this class's GestureListener
		// methods; the stage gets no input events.
		Gdx.input.setInputProcessor(new GestureDetector(this));
	}
	
	@Override
	public void resize(int width, int height) {
		Gdx.gl.glViewport(0, 0, width, height);
		// Re-allows flings even if a scroll move's closing action never ran. A settings change
		// redoes settings, shader and layout, a size change alone redoes layout, and otherwise
		// only the GL viewport is set.
		ScreenState.touchEnabled = true;
		if (ActivitySetting.settingsChanged) {
			ScreenState.setSize(width, height);
			resetScene();
			layoutScene();
		} else if (ScreenState.width != width || ScreenState.height != height) {
			ScreenState.setSize(width, height);
			layoutScene();
		}
	}
	
	/**
	 * Must run before layoutScene(): it clears stage and groups, reloads every setting and the
	 * shader, re-adds rootGroup and clears settingsChanged so the next resize() does not repeat
	 * the reset.
	 */
	public void resetScene() {
		stage.clear();
		stage.unfocusAll();
		rootGroup.clear();
		table.clear();
		loadSettings(prefs);
		stage.addActor(rootGroup);
		ActivitySetting.settingsChanged = false;
	}
	
	public void layoutScene() {
		rootGroup.clearActions();
		FoggyMeshRenderer.initialize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), video.getVideoWidth(), video.getVideoHeight(), ripple, rippleSize);
		rootGroup.setSize((int) video.getScaledWidth(), (int) video.getScaledHeight());
		// Centres the group; with a 1080x1920 screen and a scaled width of 3000, x is (1080 -
		// 3000) / 2 = -960.
		rootGroup.setPosition((Gdx.graphics.getWidth() - rootGroup.getWidth()) / 2, (Gdx.graphics.getHeight() - rootGroup.getHeight()) / 2);
		scaleX = 1f / rootGroup.getWidth();
		scaleY = 1f / rootGroup.getHeight();
		baseX = rootGroup.getX();
		baseY = rootGroup.getY();
		// Same example: 3000 / 1920 = 1.56 is above 1.2 but not 1.9, so sampleCount is 6 and
		// setGrid gives 320 pixels per step; three steps either way bring a group edge to the
		// screen edge.
		if (video.getScaledWidth() / ScreenState.maxSide > 1.9f) sampleCount = 8;
		else if (video.getScaledWidth() / ScreenState.maxSide > 1.2f) sampleCount = 6;
		else sampleCount = 4;
		ScreenState.setGrid(sampleCount, (int) rootGroup.getWidth());
		stage.getViewport().setWorldSize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		stage.getViewport().update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);
		// The batch covers the screen in pixels with its origin at bottom left, which is why
		// spawnParticle flips y.
		spriteBatch.getProjectionMatrix().setToOrtho2D(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
	}
	
	@Override
	public void render() {
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		// Sleeps first to keep the frame interval set by EffectSettings.frameDelayMs.
		throttle(EffectSettings.frameDelayMs);
		// The group position reflects moves from earlier frames, since stage.act() runs after
		// drawing.
		updateOffset(parallax);
		updateRipple(ripple);
		FoggyMeshRenderer.render(ripple, offsetX, offsetY);
		shader.begin();
		shader.setUniformMatrix(projTransLocation, projection);
		video.updateFrame();
		// Same test under which loadSettings compiled the color feature, so u_mat4 is only set
		// when the shader has it; the two tests must stay alike, as must the brightness ones.
		if (autoColor || (invertColor || (colorIndex != 0)))
			shader.setUniformMatrix(matrixLocation, FoggyMeshRenderer.buildChannelMatrix(colorIndex, invertColor, autoColor));
		if (brightness != 10) shader.setUniformf(lightLocation, 0.5f + (brightness * 0.05f));
		FoggyMeshRenderer.mesh.render(shader, GL20.GL_TRIANGLES);
		shader.end();
		// The stage is acted but never drawn; it only runs rootGroup's scroll move and its closing
		// action.
		stage.act(Gdx.graphics.getDeltaTime());
		updateParticles(particleEnabled, spriteBatch, particles);
	}
	
	/**
	 * Each value is read in its own try, so a wrong type or an unparsable number leaves that field
	 * at its default and the rest still load; list values are stored as strings and parsed here.
	 */
	public void loadSettings(SharedPreferences preferences) {
		try {saving = preferences.getBoolean("settings_saving_key", false);} catch (Exception e){saving = false;}
		try { brightness = preferences.getInt("settings_Brightness_key", 10);} catch (Exception e){brightness = 10;}
		try{scroll = preferences.getBoolean("settings_scroll_key", true);} catch (Exception e){scroll = true;}
		try{parallax = preferences.getBoolean("settings_parallax_key", false);} catch (Exception e){parallax = false;}
		try{localImage = preferences.getBoolean("settings_localimage_key", false);} catch (Exception e){localImage = false;}
		try{ripple = preferences.getBoolean("settings_ripple_key", true);} catch (Exception e){ripple = true;}
		try{rippleDrag = preferences.getBoolean("settings_ripple_drag", true);} catch (Exception e){rippleDrag = true;}
		try{rippleSoundIndex = Integer.parseInt(preferences.getString("settings_ripple_sound_select", "0"));} catch (Exception e){rippleSoundIndex = 0;}
		try{rippleSize = Integer.parseInt(preferences.getString("settings_ripple_size_key", "55"));} catch (Exception e){rippleSize = 55;}
		try{invertColor = preferences.getBoolean("settings_invert_color_key", false);} catch (Exception e){invertColor = false;}
		try{autoColor = preferences.getBoolean("settings_auto_color_key", false);} catch (Exception e){autoColor = false;}
		try{colorIndex = Integer.parseInt(preferences.getString("settings_color_select_key", "0"));} catch (Exception e){colorIndex = 0;}
		try{light = preferences.getBoolean("settings_particle_key", false);} catch (Exception e){light = false;}
		try{particleTouch = preferences.getBoolean("settings_particle_touch_key", true);} catch (Exception e){particleTouch = true;}
		try{particlePath = Integer.parseInt(preferences.getString("settings_particle_path_key", "0"));} catch (Exception e){particlePath = 0;}
		try{particleQuantity = Integer.parseInt(preferences.getString("settings_particle_quantity", "50"));} catch (Exception e){particleQuantity = 50;}
		try{particleSize = Float.parseFloat(preferences.getString("settings_particle_size", "1.0"));} catch (Exception e){particleSize = 1.0f;}
		try{particleSpeed = Float.parseFloat(preferences.getString("settings_particle_speed", "5"));} catch (Exception e){particleSpeed = 5;}
		try{particleEnabled = preferences.getBoolean("settings_effect_key", false);} catch (Exception e){particleEnabled = false;}
		// Saving mode turns off the scroll, parallax, ripple and particle effects but not auto
		// color or light.
		if (scroll && !saving) EffectSettings.applyEffect(EffectSettings.EffectType.scroll, true);
		else EffectSettings.applyEffect(EffectSettings.EffectType.scroll, false);
		if (parallax && !saving) EffectSettings.applyEffect(EffectSettings.EffectType.parallax, true);
		else EffectSettings.applyEffect(EffectSettings.EffectType.parallax, false);
		if (ripple && !saving) EffectSettings.applyEffect(EffectSettings.EffectType.ripple, true);
		else EffectSettings.applyEffect(EffectSettings.EffectType.ripple, false);
		if (autoColor) EffectSettings.applyEffect(EffectSettings.EffectType.autoColor, true);
		else EffectSettings.applyEffect(EffectSettings.EffectType.autoColor, false);
		if (light) EffectSettings.applyEffect(EffectSettings.EffectType.light, true);
		else EffectSettings.applyEffect(EffectSettings.EffectType.light, false);
		if (particleEnabled && !saving) EffectSettings.applyEffect(EffectSettings.EffectType.particle, true);
		else EffectSettings.applyEffect(EffectSettings.EffectType.particle, false);
		ShaderBuilder builder = new ShaderBuilder();
		if (autoColor || (invertColor || (colorIndex != 0))) builder.addFeature(ShaderBuilder.ShaderFeature.color);
		if (brightness != 10) builder.addFeature(ShaderBuilder.ShaderFeature.brightness);
		// With pedantic off, setting a uniform the shader lacks does not throw, and
		// getUniformLocation gives -1 for features left out.
		ShaderProgram.pedantic = false;
		String fragmentShader = builder.buildSource();
			// The old shader is disposed before being replaced, since this runs on every reset.
			if (shader != null) shader.dispose();
			shader = new ShaderProgram(builder.vertexShaderSource, fragmentShader);
			texture0Location = shader.getUniformLocation("u_texture0");
			texture1Location = shader.getUniformLocation("u_texture1");
			matrixLocation = shader.getUniformLocation("u_mat4");
			lightLocation = shader.getUniformLocation("u_light");
			alphaLocation = shader.getUniformLocation("u_alpha");
			projTransLocation = shader.getUniformLocation("u_projTrans");
	}
	
	/**
	 * At 60 frames a second each call adds about 0.017 to the timer; with no touches the effect is
	 * on for about 2 seconds of every 6.
	 */
	public void updateRipple(boolean ripple) {
		if (ripple) {
			rippleStrength -= Gdx.graphics.getDeltaTime();
			if (rippleTimer < 6) rippleTimer += Gdx.graphics.getDeltaTime();
			else {
				EffectSettings.applyEffect(EffectSettings.EffectType.ripple, true);
				rippleTimer = 0;
				spawnRipple(random.nextFloat() * Gdx.graphics.getWidth(), random.nextFloat() * Gdx.graphics.getHeight(), true);
			}
			if (rippleStrength < 0) EffectSettings.applyEffect(EffectSettings.EffectType.ripple, false);
		}
	}
	
	/**
	 * The batch uses a bottom-left origin, so y is flipped against the screen height.
	 */
	public void spawnParticle(ParticleEffectPool particlePool, Array<ParticleEffectPool.PooledEffect> particles, float x, float y, boolean particleEnabled) {
		if (particleEnabled) {
			if (!particlesDone) {
				EffectSettings.applyEffect(EffectSettings.EffectType.particle, true);
				particlesStarted = true;
			}
			ParticleEffectPool.PooledEffect particle = particlePool.obtain();
			particle.setPosition(x, Gdx.graphics.getHeight() - y);
			particles.add(particle);
		}
	}
	
	/**
	 * Each effect is drawn and advanced by the frame delta; begin() and end() run only while
	 * effects exist.
	 */
	public void updateParticles(boolean particleEnabled, SpriteBatch spriteBatch, Array<ParticleEffectPool.PooledEffect> particles) {
		if (particleEnabled) {
			if (particles.size != 0) {
				spriteBatch.begin();
				for (int i = 0; i < particles.size; i++) {
					ParticleEffectPool.PooledEffect particle = particles.get(i);
					particle.draw(spriteBatch, Gdx.graphics.getDeltaTime());
					if (particle.isComplete()) {
						// Finished effects are removed at their index and returned to the pool, and the
						// next one moves into this index. Once none remain, the particle effect is
						// switched off.
						particles.removeIndex(i);
						i--;
						particle.free();
					}
				}
				if (particles.size == 0) EffectSettings.applyEffect(EffectSettings.EffectType.particle, false);
				spriteBatch.end();
			}
		}
	}
	
	public void spawnRipple(float x, float y, boolean force) {
		// Moves under 2.3% of the longest side are ignored unless force is set. On a 2000
		// pixel side that is 46 pixels.
		if ((Math.abs(x - lastTouchX) > ScreenState.maxSide * 0.023f) || (Math.abs(y - lastTouchY) > ScreenState.maxSide * 0.023f) || force) {
			rippleStrength = 2;
			// Turns the touch into a screen fraction zoomed about the centre; at zoom 1, x = 540
			// on a 1080 wide screen gives 0.5.
			float xn = (((x / Gdx.graphics.getWidth()) - 0.5f) / zoom) + 0.5f;
			float yn = (((y / Gdx.graphics.getHeight()) - 0.5f) / zoom) + 0.5f;
			// The longest side spans rippleSize units: on 1080x1920 with size 55, a centre touch
			// gives (1080 * 0.5 * 55 / 1920, 1920 * 0.5 * 55 / 1920) = (15.47, 27.5).
			rippleCenter.set((Gdx.graphics.getWidth() * xn * rippleSize) / ScreenState.maxSide, (Gdx.graphics.getHeight() * yn * rippleSize) / ScreenState.maxSide, 0);
			FoggyMeshRenderer.applyRipple(rippleCenter);
			lastTouchX = x;
			lastTouchY = y;
		}
	}
	
	/**
	 * Example: a group 3000 wide moved 320 pixels right gives offsetX = 320 / 3000 = 0.107.
	 */
	public void updateOffset(boolean parallax) {
		offsetX = (rootGroup.getX() - baseX) * scaleX;
		offsetY = (rootGroup.getY() - baseY) * scaleY;
	}
	
	/**
	 * Example: a 33 ms delay with 20 ms since the last call sleeps 13 ms. The stamp is taken after
	 * sleeping, so the next interval includes all of render(); a zero delay or a slow frame never
	 * sleeps.
	 */
	public void throttle(long frameDelay) {
		long elapsed = System.currentTimeMillis() - lastFrameMillis;
		if (frameDelay > elapsed) {
			try {
				Thread.sleep(frameDelay - elapsed);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		lastFrameMillis = System.currentTimeMillis();
	}
	
	/**
	 * Records the touch-down x for updateScroll and, with ripples on, forces a ripple at the touch
	 * point; sound index 1 to 3 picks a sound and any other value plays none.
	 */
	@Override
	public boolean touchDown(float x, float y, int pointer, int button) {
		if (ripple)EffectSettings.applyEffect(EffectSettings.EffectType.ripple, true);
		ScreenState.lastScrollX = x;
		if (scroll) EffectSettings.applyEffect(EffectSettings.EffectType.scroll, true);
		lastTouchX = x;
		lastTouchY = y;
		if (ripple) {
			spawnRipple(x, y, true);
			switch (rippleSoundIndex) {
				case 1:
					rippleSound1.play();
					break;
				case 2:
					rippleSound2.play();
					break;
				case 3:
					panSound.play();
					break;
			}
		}
		return false;
	}
	
	@Override
	public boolean pan(float x, float y, float deltaX, float deltaY) {
		// Every call spawns a particle. The ripple drag still passes spawnRipple's distance
		// threshold.
		spawnParticle(particlePool, particles, x, y, particleEnabled);
		if (ripple && rippleDrag) spawnRipple(x, y, false);
		return false;
	}
	
	
	@Override
	public boolean fling(float velocityX, float velocityY, int button) {
		// portrait is set in ScreenState.setSize when height exceeds width.
		if (scroll && ScreenState.portrait && ScreenState.touchEnabled) {
			// Passes the horizontal velocity, which updateScroll compares with the lastScrollX set
			// in touchDown.
			ScreenState.updateScroll(velocityX, sampleCount);
			if (ScreenState.scrollChanged) {
				// Further flings are ignored until this move's closing action runs.
				ScreenState.touchEnabled = false;
				// Moves by columns pixels, whose sign updateScroll set, over 30 frame deltas,
				// about half a second at 60 frames a second; in saving mode the scroll effect goes
				// off after each move.
				rootGroup.addAction(Actions.sequence(Actions.moveTo(rootGroup.getX() + ScreenState.columns, rootGroup.getY(), Gdx.graphics.getDeltaTime() * 30f, Interpolation.pow2Out), Actions.run(new Runnable() {
					@Override
					public void run() {
						ScreenState.touchEnabled = true;
						if(saving)EffectSettings.applyEffect(EffectSettings.EffectType.scroll, false);
					}
				})));
			}
		}
		return false;
	}
	
	/**
	 * This and the remaining gesture callbacks do nothing and return false.
	 */
	@Override
	public boolean zoom(float x, float y) {
		return false;
	}

	@Override
	public boolean longPress(float x, float y) {
		return false;
	}

	@Override
	public boolean tap(float x, float y, int count, int button) {
		return false;
	}
	
	@Override
	public boolean panStop(float x, float y, int pointer, int button) {
		return false;
	}
	
	@Override
	public void dispose() {
		// Only this scene's own player is disposed. Without a player create() returned early and
		// made nothing else.
		if (video != null) {
			video.dispose();
			spriteBatch.dispose();
			stage.dispose();
			shader.dispose();
			particleEffect.dispose();
			rippleSound1.dispose();
			rippleSound2.dispose();
			panSound.dispose();
		}
	}
	
	@Override
	public boolean pinch(Vector2 initialFirstPointer, Vector2 initialSecondPointer, Vector2 firstPointer, Vector2 secondPointer) {
		return false;
	}

	@Override
	public void pinchStop() {
	}
}
