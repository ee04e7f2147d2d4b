/*
 * Captures microphone audio on a background thread and reports an estimated pitch in absolute
 * cents to a NoteNotifier for each block of 1024 samples. start obtains a recorder, starts it and
 * spawns a thread that loops in detectPitches while the volatile mIsRecording flag is set. stop
 * clears the flag and joins that thread before stopping and releasing the recorder, so no read
 * runs on a released recorder. The first working rate, encoding and channel setting are stored in
 * static fields and reused by every later recorder.
 */
package com.lordavel.practicebox;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import be.tarsos.dsp.pitch.McLeodPitchMethod;
import be.tarsos.dsp.pitch.PitchDetectionResult;
import be.tarsos.dsp.pitch.PitchDetector;
import be.tarsos.dsp.util.PitchConverter;

public class MicPitchRecorder {
			
	private static int BUFFER_SIZE = 0;
    private static int RECORDER_SAMPLERATE = 44100;
    private static int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static boolean mRecorderSettingsOk = false;

    /**
     * Probed in this order, so the first success is the lowest rate that initializes.
     */
    private static int[] mSampleRates = new int[] { 8000, 11025, 22050, 44100 };

    /**
     * Samples read per block and the detector's window size.
     */
    int BufferElements2Rec = 1024;
    int BytesPerElement = 2;

    private AudioRecord recorder = null;
    private Thread recordingThread = null;
    private volatile boolean mIsRecording = false;
    
    private short currentSData = 0;
    private NoteNotifier mNotifier;

    public MicPitchRecorder(NoteNotifier notifier) {
    	mNotifier = notifier;
    }

    public void start() {

        if(!mIsRecording){
        	recorder = findAudioRecord();
        	
        	// Null when no configuration initializes.
        	if (recorder == null) {
        		throw new IllegalStateException("Error: no recorder configuration initializes");
        	}
        	// The reuse path in findAudioRecord skips the state check, so it is made here.
        	if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
        		recorder.release();
        		throw new IllegalStateException("Error: Recorder state: " + recorder.getState());
        	}
        	
        	recorder.startRecording();
        	mIsRecording = true;
        	
        	recordingThread = new Thread(new Runnable() {
        		public void run() {
        			detectPitches();
        		}
        	}, "AudioRecorder Thread");
        	recordingThread.start();
        }
    }
    
    public void stop() {
    	if(mIsRecording){
    		// Cleared first so the loop in detectPitches exits and join can return.
    		mIsRecording = false;
        	try {
				recordingThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		recordingThread = null;
	        recorder.stop();
	        recorder.release();
	        recorder = null;
        }
    }
    
    public boolean isRecording() {
    	return mIsRecording;
    }

    private float computeIntensity(short sData) { 
        // Returns log(|currentSData| + 1) from the latest block's first sample: 0 gives 0 and
        // 32767 gives about 10.4.
        return (float)Math.log(Math.abs(currentSData) + 1);
    }

	// Finds a working recorder configuration once and reuses it afterwards.
	public AudioRecord findAudioRecord() {
		
		AudioRecord recorder = null;
		// The first search tries 4 rates × 2 encodings × 2 channel settings, 16 combinations, and
		// stops at the first one that initializes.
		if (!mRecorderSettingsOk) {
	        for (int rate : mSampleRates) {
	            for (short audioFormat : new short[] { AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT }) {
	                for (short channelConfig : new short[] { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO }) {
	                    try {
		                	
	                        int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
	
	                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
	                        	recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channelConfig, audioFormat, bufferSize);
	
	                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
	                                RECORDER_SAMPLERATE = rate;
	                                RECORDER_CHANNELS = channelConfig;
	                                RECORDER_AUDIO_ENCODING = audioFormat;
	                                BUFFER_SIZE = bufferSize;
	                                mRecorderSettingsOk = true;
	                                return recorder;
	                            }
	                            // Released so that a failed attempt does not keep holding the
	                            // microphone.
	                            recorder.release();
	                        }
	                    } catch (Exception e) {
	                    }
	                }
	            }
	        }
	        recorder = null;
		} else {
			// Builds from the stored settings; the caller checks its state.
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, BUFFER_SIZE);
		}

        return recorder;
    }
	
	private void detectPitches() {
		
        short sData[] = new short[BufferElements2Rec];
        byte bData[] = new byte[BufferElements2Rec];
        float[] fData = new float[BufferElements2Rec];
    	
        float pitch = -1;
        
        int cents = -1;
        // Sample rate and block size must match the data read below; 0.5 is the detector
        // threshold.
        PitchDetector pitchDetector = new McLeodPitchMethod(RECORDER_SAMPLERATE, BufferElements2Rec, 0.5);
        
        while (mIsRecording) {
            // reads the microphone samples; unsigned 8-bit ones are widened to signed 16-bit
            if (RECORDER_AUDIO_ENCODING == AudioFormat.ENCODING_PCM_8BIT) {
                recorder.read(bData, 0, BufferElements2Rec);
                for (int i = 0; i < bData.length; i++) {
                    // Unsigned bytes are centred and scaled: 0x80 gives 0, 0xFF gives 127 << 8 =
                    // 32512, and 0x00 gives -32768.
                    sData[i] = (short) (((bData[i] & 0xFF) - 128) << 8);
                }
            } else {
                recorder.read(sData, 0, BufferElements2Rec);
            }
            
            for(int i = 0; i < sData.length; i++) {
            	fData[i] = sData[i];
            }
            
            currentSData = sData[0];
            PitchDetectionResult result = pitchDetector.getPitch(fData);
            
            pitch = result.getPitch();
            // -1 means no pitch was found, and -1 cents is passed on to the notifier.
            if (pitch == -1) {
            	cents = -1;
            } else {
            	cents = (int) PitchConverter.hertzToAbsoluteCent(pitch);
            }
            
            // Called on the recording thread once per block, so the notifier must handle calls
            // from that thread.
            mNotifier.notePlayed(cents);
        }
        
    }

    /**
     * Writes each sample low byte first (0x1234 gives 0x34, 0x12) and zeroes the input array as it
     * goes.
     */
    private byte[] short2byte(short[] sData) {
        int shortArrsize = sData.length;
        byte[] bytes = new byte[shortArrsize * 2];

        for (int i = 0; i < shortArrsize; i++) {
            bytes[i * 2] = (byte) (sData[i] & 0x00FF);
            bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
            sData[i] = 0;
        }
        return bytes;
    }
}
