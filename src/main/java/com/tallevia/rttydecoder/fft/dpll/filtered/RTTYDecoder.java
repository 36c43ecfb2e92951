package com.tallevia.rttydecoder.fft.dpll.filtered;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

public class RTTYDecoder implements Runnable {
	private static final int SAMPLERATE = 48000; // 48 kHz
	private static final int BUFFERSIZE = 48000;
	
	private static final int FREQ0 = 915;
	private static final int FREQ1 = 1085;
	
	private static final double BITSPERSEC = 45.45;
	
	private static final int CHUNKCOUNTPERBIT = 4;
	
	private enum RTTYMode {
		letters,
		symbols
	};
	
	private static RTTYMode mode = RTTYMode.letters;
	private static char[] RTTYLetters = "<E\nA SIU\nDRJNFCKTZLWHYPQOBG^MXV^".toCharArray();
	private static char[] RTTYSymbols = "<3\n- ,87\n$4#,.:(5+)2.6019?.^./=^".toCharArray();
	
	private TargetDataLine tdl;
	private double[] signalLine1Buffer, signalLine2Buffer;
	
	private DoubleFFT_1D fft;
	private double[] signalLine1FFTData, signalLine2FFTData;
	
	private int oneChunkSampleCount;
	private int oldChunkVal=0;
	private ByteArrayOutputStream baos;

	public RTTYDecoder(TargetDataLine tdl) {
		this.tdl = tdl;
		// 48000 / 45.45 = 1056.1, rounded to 1056 samples per bit. Integer division by 4 then
		// gives 264 samples per chunk.
		int oneBitSampleCount = (int)Math.round(SAMPLERATE / BITSPERSEC); 
		oneChunkSampleCount = Math.round(oneBitSampleCount / CHUNKCOUNTPERBIT);
		
		System.out.println("One bit length: " + (1/BITSPERSEC) + " seconds, " + oneBitSampleCount + " samples");
		System.out.println("One chunk length: " + (1/BITSPERSEC/CHUNKCOUNTPERBIT) + " seconds, " + oneChunkSampleCount + " samples");
		
		signalLine1Buffer = new double[oneChunkSampleCount];
		signalLine2Buffer = new double[oneChunkSampleCount];
		
		fft = new DoubleFFT_1D(oneChunkSampleCount);
		signalLine1FFTData = new double[signalLine1Buffer.length*2]; // *2 because it has to store complex numbers as well
		signalLine2FFTData = new double[signalLine2Buffer.length*2];
		
		baos = new ByteArrayOutputStream();
	}

	private byte[] getBytesFromDoubles(double[] audioData, int storedSamples) {
		byte[] audioDataBytes = new byte[storedSamples*2];

		for (int i = 0; i < storedSamples; i++) {
			audioData[i] = Math.min(1, Math.max(-1, audioData[i]));
			// Clamps audioData in place. -1 maps to -32768 and 1 maps to 32767, written low byte
			// first to match the little-endian WAV format.
			int sample = (int) Math.round((audioData[i] + 1) * 32767.5) - 32768;
			byte high = (byte) ((sample >> 8) & 0x00ff);
			byte low = (byte) (sample & 0x00ff);
			audioDataBytes[i * 2] = low;
			audioDataBytes[i * 2 + 1] = high;
		}
		
		return audioDataBytes;
	}

	private void writeWavFile(byte[] audioDataBytes, int storedSamples, String fileName) {
		AudioFormat audioFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, SAMPLERATE, 16, 1, 2, SAMPLERATE, false);
		AudioInputStream audioInputStream = new AudioInputStream(new ByteArrayInputStream(audioDataBytes), audioFormat, storedSamples);
		
		try (FileOutputStream fileOutputStream = new FileOutputStream(fileName)) {
			AudioSystem.write(audioInputStream, AudioFileFormat.Type.WAVE, fileOutputStream);
			audioInputStream.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public int getChunk(double[] chunkBuffer) {
		byte[] abBuffer = new byte[oneChunkSampleCount*2];
		
		int bytesRead;
		int samplesRead=0;
		try {
			// Busy-waits until a whole chunk is buffered, so every chunk holds exactly
			// oneChunkSampleCount samples. An interrupt during the sleep makes this return 0 and
			// keeps the thread's interrupted status.
			while (tdl.available() < abBuffer.length)
				Thread.sleep(0,1);

			bytesRead = tdl.read(abBuffer, 0, abBuffer.length);
			samplesRead = bytesRead / 2;
			for (int i = 0; i < samplesRead; i++) {
				// Little-endian signed 16-bit. The low byte is masked to unsigned and the high
				// byte keeps the sign, which gives a range of [-1, 1).
				chunkBuffer[i] = (abBuffer[i * 2] & 0x00ff | (abBuffer[i * 2 + 1] << 8)) / 32768.0;
			}
		}
		catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
		
		return samplesRead;
	}

	// tries to demodulate the signal to digital 1 or digital 0 in chunks
	// returns 1 on digital 1, 0 on digital 0, -1 when no samples were read
	public int demodulator() {
		int samplesRead = getChunk(signalLine1Buffer);
		if (samplesRead == 0)
			return -1;
		
		for (int i = 0; i < signalLine1Buffer.length; i++) // copy buffer
			signalLine2Buffer[i] = signalLine1Buffer[i];

		// calc fft
		for (int i = 0; i < signalLine1FFTData.length; i++)
			signalLine1FFTData[i] = signalLine2FFTData[i] = 0; // clear fft data

		for (int i = 0; i < samplesRead; i++) {
			signalLine1FFTData[2 * i] = signalLine1Buffer[i]; // copy audio data to fft buffer (complex numbers)
			signalLine1FFTData[2 * i + 1] = 0; // imaginary part

			signalLine2FFTData[2 * i] = signalLine2Buffer[i]; // copy audio data to fft buffer (complex numbers)
			signalLine2FFTData[2 * i + 1] = 0; // imaginary part
		}

		fft.complexForward(signalLine1FFTData);
		fft.complexForward(signalLine2FFTData);

		// FREQ0 * N / SAMPLERATE gives the bin, and * 2 turns it into the real-part index of the
		// interleaved array. With N = 264: 915 Hz gives 10.07, so index 10 (bin 5, about 909 Hz),
		// and 1085 Hz gives 11.94, so index 12 (bin 6, about 1091 Hz). Bins are 48000 / 264 ≈ 182
		// Hz wide.
		int binOfFreq0 = (int)Math.round((double)FREQ0 * (signalLine1FFTData.length/2) / SAMPLERATE * 2);
		int binOfFreq1 = (int)Math.round((double)FREQ1 * (signalLine2FFTData.length/2) / SAMPLERATE * 2);
		
		// Only one positive-frequency bin survives and its mirrored negative bin is cleared too,
		// so the inverse output is complex and only its real part is used below.
		for (int i = 0; i < signalLine1FFTData.length; i = i + 2)
			if (i != binOfFreq0)
				signalLine1FFTData[i + 1] = signalLine1FFTData[i] = 0; // clear all freqs from fft data except freq0
		
		for (int i = 0; i < signalLine2FFTData.length; i = i + 2)
			if (i != binOfFreq1)
				signalLine2FFTData[i + 1] = signalLine2FFTData[i] = 0; // clear all freqs from fft data except freq1
		
		fft.complexInverse(signalLine1FFTData, false);
		fft.complexInverse(signalLine2FFTData, false);

		for (int i = 0; i < samplesRead; i++) {
			signalLine1Buffer[i] = signalLine1FFTData[2 * i];
			signalLine2Buffer[i] = signalLine2FFTData[2 * i];
			
			signalLine1Buffer[i] = signalLine1Buffer[i] * signalLine1Buffer[i]; // envelope detection
			signalLine2Buffer[i] = signalLine2Buffer[i] * signalLine2Buffer[i];
			
			signalLine2Buffer[i] = signalLine2Buffer[i] * -1; // negate signal line 2
			
			signalLine1Buffer[i] += signalLine2Buffer[i]; // merge signal lines
		}

		// low-pass filtering
		int lowPassCutFreq = (int)Math.ceil(BITSPERSEC);
		// 46 * 264 / 48000 * 2 = 0.51, which rounds to index 1, so only bin 0 (the chunk's DC
		// level) is kept below.
		int binOfLowPassCutFreq = (int)Math.round((double)lowPassCutFreq * (signalLine1FFTData.length/2) / SAMPLERATE * 2);

		for (int i = 0; i < signalLine1FFTData.length; i++)
			signalLine1FFTData[i] = 0; // clear fft data

		for (int i = 0; i < samplesRead; i++) {
			signalLine1FFTData[2 * i] = signalLine1Buffer[i]; // copy audio data to fft buffer (complex numbers)
			signalLine1FFTData[2 * i + 1] = 0; // imaginary part
		}

		fft.complexForward(signalLine1FFTData);

		for (int i = 0; i < signalLine1FFTData.length; i = i + 2)
			if (i > binOfLowPassCutFreq)
				signalLine1FFTData[i + 1] = signalLine1FFTData[i] = 0; // discard freqs above low-pass filter corner frequency

		fft.complexInverse(signalLine1FFTData, false);

		for (int i = 0; i < samplesRead; i++) {
			signalLine1Buffer[i] = signalLine1FFTData[2 * i] / 70.0; // scale down the unnormalized inverse fft output
		}
		
		// Records the filtered trace that main writes to output.wav.
		baos.write(getBytesFromDoubles(signalLine1Buffer, samplesRead), 0, samplesRead*2);
		
		// return 1 or 0 based on the avg of signal line 1
		double average = 0;
		for (int i = 0; i < samplesRead; i++)
			average += signalLine1Buffer[i];
		average /= samplesRead;
		// Line 1 holds freq0 energy minus freq1 energy, so a positive mean means FREQ0 dominates
		// and gives 0. A zero mean gives 1.
		if (average > 0)
			return 0;
		else
			return 1;
	}
	
	// DPLL (Digital Phase Locked Loop)
	// reads up to 4 chunks for 1 bit
	// returns 1 or 0 on digital 1 or digital 0
	public int getBitDPLL() {
		boolean chunkPhaseChanged=false;
		int chunkVal=-1;
		
		for (int chunkPhase=0;chunkPhase<CHUNKCOUNTPERBIT;chunkPhase++) {
			chunkVal = demodulator();
			if (chunkVal == -1)
				break;

			// Only the first value change within a bit moves the phase. A change in the first half
			// skips a chunk and one in the second half repeats a chunk, so the bit takes 3 or 5
			// chunks instead of 4.
			if (!chunkPhaseChanged && (chunkVal != oldChunkVal)) { // detected phase change
				if (chunkPhase < CHUNKCOUNTPERBIT/2)
					chunkPhase++;
				else
					chunkPhase--;
				chunkPhaseChanged = true;
			}

			// Kept in a field so that a change at the boundary between two bits also counts.
			oldChunkVal = chunkVal;
		}
		
		return chunkVal;
	}
	
	public void waitForStartBit() {
		while (!Thread.currentThread().isInterrupted()) {
			int bitResult;
			
			// expecting mark
			do {
				// A space (0) is only accepted as a start bit after a mark (1) has been seen.
				bitResult = demodulator();
			} while ((bitResult == 0 || bitResult == -1) && !Thread.currentThread().isInterrupted());
			
			// got potential start bit, expecting space
			do {
				bitResult = demodulator();
			} while ((bitResult == 1 || bitResult == -1) && !Thread.currentThread().isInterrupted());
			
			// skipping half a bit
			for (int i=0; i<CHUNKCOUNTPERBIT/2;i++)
				bitResult = demodulator();
			
			// expecting mark (end of start bit)
			if (bitResult == 0)
				return;
		}
	}

	public void run() {
		int bitResult;
		int byteResult=0;
		
		tdl.start();
		
		while (!Thread.currentThread().isInterrupted()) {
			waitForStartBit();
			System.out.print("0 ");
			byteResult = 0;

			for (int i = 1; i < 8; i++) {
				bitResult = getBitDPLL();
				if (bitResult == -1) {
					byteResult = -1;
					break;
				}
				switch (i) {
				case 6:
					System.out.print(" " + bitResult); // stop bits
					break;
				case 7:
					System.out.print(bitResult);
					break;
				default:
					System.out.print(bitResult);
					// Bits 1 to 5 are data, least significant first, so byteResult is in the range
					// 0 to 31 and indexes the 32-entry tables.
					byteResult += bitResult << (i - 1);
				}
			}
			if (byteResult == -1)
				continue;

			// The mode is static and stays in effect until the next shift code.
			switch (byteResult) { // print out rtty baudot code
			case 27: // ^F^
				mode = RTTYMode.symbols;
				System.out.println(" ^F^");
				break;
			case 31: // ^L^
				mode = RTTYMode.letters;
				System.out.println(" ^L^");
				break;
			default:
				switch (mode) {
				case letters:
					System.out.println(" *** " + RTTYLetters[byteResult] + "(" + byteResult + ")");
					break;
				case symbols:
					System.out.println(" *** " + RTTYSymbols[byteResult] + "(" + byteResult + ")");
					break;
				}
			}
		}
		
		tdl.stop();
		tdl.close();
	}

	public static void main(String[] args) {
		AudioFormat audioFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, SAMPLERATE, 16, 1, 2, SAMPLERATE, false);
		// A 48000-byte buffer holds 0.5 s of 16-bit mono audio at 48 kHz.
		DataLine.Info info = new DataLine.Info(TargetDataLine.class, audioFormat, BUFFERSIZE);
		TargetDataLine targetDataLine = null;
		
		// getting record line
		try {
			targetDataLine = (TargetDataLine) AudioSystem.getLine(info);
			targetDataLine.open(audioFormat, BUFFERSIZE);
			System.out.println("Buffer size: " + targetDataLine.getBufferSize());
		} catch (LineUnavailableException e1) {
			e1.printStackTrace();
			return;
		}
		
		// creating RTTYDecoder
		RTTYDecoder rttyDecoder = new RTTYDecoder(targetDataLine);
		Thread rttyDecoderThread = new Thread(rttyDecoder);
		
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

		rttyDecoderThread.setPriority(Thread.MAX_PRIORITY);
		rttyDecoderThread.start();
		
		System.out.println("Recording... press ENTER to stop recording!");

		try {
			br.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		}

		System.out.println("Stopping...");
		
		// One copy of the trace, so the frame count matches its bytes while the decoder still appends.
		byte[] audioDataBytes = rttyDecoder.baos.toByteArray();
		rttyDecoder.writeWavFile(audioDataBytes, audioDataBytes.length/2, "output.wav");
		
		rttyDecoderThread.interrupt();
		try {
			rttyDecoderThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		System.out.println("Recording stopped.");
	}
}
