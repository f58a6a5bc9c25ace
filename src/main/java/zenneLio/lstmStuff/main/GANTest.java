/*
 * Trains a generator/discriminator pair on folders of images, or samples images from the saved
 * pair. With "generate" as the first argument, main builds both networks, loads the saved weights
 * and writes 200 PNGs to GAN/. Otherwise it takes 6, 7 or 10 arguments, sets the core count and an
 * optional OpenCL graph, and picks an optimizer. It then runs the requested iterations: each one
 * loads a fresh ImageDataset, calls GANTrainer.train, may decay the learning rate, and saves both
 * networks. The static fields are shared by every method. loadNets must run after cores and
 * staticGraph are set. asTensor and asImage convert pixels between [0,255] and [-1,1].
 */
package zenneLio.lstmStuff.main;

import pelnotec.Graph;

import datastructs.DataSequence;
import datastructs.DataSet;
import datastructs.DataStep;

import edu.cornell.lassp.houle.RngPack.RanMT;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.UIManager;

import matrix.Matrix;
import matrix.Tensor;

import model.ConvDense;
import model.ConvExpand;
import model.ConvFlatten;
import model.ConvLayer;
import model.ConvUpsample;
import model.FeedForwardLayer;
import model.NeuralNetwork;

import nonlinearities.ExponentialLinearUnit;
import nonlinearities.LinearUnit;
import nonlinearities.Nonlinearity;
import nonlinearities.TanhUnit;

import zenneLio.lstmStuff.gui.ProgressBarWindow;

import trainer.AMSGrad;
import trainer.Adam;
import trainer.BasicSGD;
import trainer.GANTrainer;
import trainer.Optimizer;
import trainer.RMSProp;

import util.CLUtils;
import util.FileChannelInputStream;
import util.FileIO;
import util.NNDevice;

public class GANTest {
	

	
	private static NeuralNetwork generator;
	private static NeuralNetwork discriminator;
	private static int cores = 0;
	/**
	 * Length of the random seed vector fed to the generator, and also the size of the
	 * discriminator's final dense output.
	 */
	private static final int seedLength = 768;
	/**
	 * loadNets and saveNetworks append "_generator.dat" and "_discriminator.dat" to this prefix.
	 */
	private static final String saveBasePath = "./Pony_GAN";
	
	/**
	 * Stays null on the CPU path and is then passed as null to GANTrainer.
	 */
	private static NNDevice[] devices = null;
	private static Graph staticGraph = null;
	
	public static void main(String[] args) {
		
		try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception e) { e.printStackTrace(); }
		
		try {
			
			// Generate mode is checked before the argument count, so it needs only one argument.
			// It runs before cores is assigned, so loadNets sees cores still at 0. It writes
			// GAN_output1.png through GAN_output200.png.
			if(args.length != 0 && args[0].equalsIgnoreCase("generate")) {
				staticGraph = new Graph(false);
				loadNets();
				
				File outFolder = new File("GAN/");
				outFolder.mkdirs();
				ProgressBarWindow pgrs = new ProgressBarWindow(200);
				for(int k = 0; k < 200; k++) {
					BufferedImage img = generateImage();
					ImageIO.write(img, "png", new File("GAN/GAN_output" + Integer.toString(k+1) + ".png"));
					pgrs.setProgress(k+1);
					pgrs.setLoss(k+1);
				}
				pgrs.close();
				
				System.out.println("Done.");
				staticGraph.cleanUp();
				System.exit(0);
			}
			
			// Accepted counts are 6 (one core), 7 (adds a core count) and 10 (adds platform hint,
			// device hint and device index). Single-word commands like help and clList only get
			// handled inside this branch.
			if(args.length != 6 && args.length != 10 && args.length != 7) {
				if(args.length != 0 && args[0].equalsIgnoreCase("help")) {
					System.out.println("Usage: [path to images] [iterations] [epochs] [batch size] [learning rate] [optimizer] {CPU cores} {opencl platform name hint} {opencl device name hint} {device no.}\n");
					System.out.println("Optimizer can be either one of these:\n"
							+ "\tSGD\n"
							+ "\tRMSProp\n"
						    + "\tAdam (Recommended)\n"
							+ "\tAMSGrad (Experimental)");
					System.out.println("\nRun with 'clList' as only argument to list OpenCL platforms & devices");
					System.out.println("Platform name hint argument and device name argument have to be used together, CPU cores argument can be used alone");
					System.exit(0);
				}
				
				if(args.length != 0 && args[0].equalsIgnoreCase("clList")) {
					CLUtils.printDevices();
					System.exit(0);
				}
				
				System.err.println("Usage: [path to images] [iterations] [epochs] [batch size] [learning rate] [optimizer] {CPU cores} {opencl platform name hint} {opencl device name hint} {device no.}");
				System.exit(1);
			}
			
			if(args.length == 7 || args.length == 10) {
				cores = Integer.parseInt(args[6]);
			}else {
				cores = 1;
			}
			
			if(args.length == 10) {
				//OpenCL Start
				try {
					devices = CLUtils.findDevice(args[7], args[8]);
					
					if(devices.length == 0) {
						throw new Exception("Device was not found");
					}
					
					// An index of -1 builds the graph on the first two matches if at least two
					// were found, otherwise on the first. Any other index narrows devices to that
					// one device. A negative index other than -1 throws on the array access, and
					// the catch below exits with status 1.
					if(Integer.parseInt(args[9]) == -1) {
						if(devices.length > 1) {
							staticGraph = CLUtils.createGraph(devices[0], devices[1], false);
						}else {
							staticGraph = CLUtils.createGraph(devices[0], false);
						}
					}else {
						int num = Integer.parseInt(args[9]);
						if(num >= devices.length) {
							throw new Exception("Device was not found");
						}
						staticGraph = CLUtils.createGraph(devices[num], false);
						devices = new NNDevice[] {devices[num]};
					}
				}catch(Exception e) {
					System.err.println("Error getting OpenCL device: ");
					e.printStackTrace();
					System.exit(1);
				}
				//OpenCL End
			}else {
				devices = null;
				staticGraph = new Graph(false);
			}
			
			//Load dataset
			File imagesFolder = new File(args[0]);
			if(!imagesFolder.exists()) {
				System.err.println(imagesFolder.getPath() + ": folder not found");
				System.exit(1);
			}
			
			// listFiles counts subfolders and non-image files too, so passing this check does not
			// guarantee 128 readable images.
			if(imagesFolder.listFiles().length < 128) {
				System.err.println("Images folder does not contain enough images (128 images minimum)");
				System.exit(1);
			}
			
			// Called only now, because every ConvLayer receives the cores value parsed above.
			loadNets();
			
			int epochs = Integer.parseInt(args[2]);
			int iterations = Integer.parseInt(args[1]);
			int batchSize = Integer.parseInt(args[3]);
			double learningRate = Double.parseDouble(args[4]);
			
			String optimizerName = args[5];
			Optimizer optimizer = null;
			// Names are matched case-insensitively. A name that matches none of the four leaves
			// optimizer null and exits with status 1 below.
			if(optimizerName.equalsIgnoreCase("SGD")) {
				optimizer = new BasicSGD(0.5);
			}
			if(optimizerName.equalsIgnoreCase("RMSProp")) {
				optimizer = new RMSProp(0.5, 5, 1e-9);
			}
			if(optimizerName.equalsIgnoreCase("Adam")) {
				optimizer = new Adam(0.5, 0.99, 1e-9);
			}
			if(optimizerName.equalsIgnoreCase("AMSGrad")) {
				System.err.println(optimizerName + ": WARNING: it is not recommended to use this optimizer with GANs");
				System.err.println(optimizerName + ": WARNING: untested optimizer");
				optimizer = new AMSGrad(0.5, 0.99, 1e-9);
			}
			
			if(optimizer == null) {
				System.err.println(args[5] + ": Invalid optimizer name");
				System.exit(1);
			}
			
			GANTrainer trainer = new GANTrainer(optimizer, 0.5, devices);
			
			// A leftover stop file is deleted first so training does not end immediately. Creating
			// stop.txt while training runs breaks the loop at the start of the next iteration, and
			// the final save still happens.
			File f = new File("stop.txt");
			if(f.exists()) {
				f.delete();
			}
			
			
			// Restores the decayed learning rate from the loaded step counter: one factor of 0.95
			// per full 2000 steps. Example: t = 4000 gives 2 passes, so the rate becomes 0.9025 of
			// the argument, and lastT becomes 2.
			for(int i = 0; i < generator.t / 2000; i++) {
				learningRate *= 0.95;
			}
			int lastT = (int) (generator.t / 2000);
			for(int i = 0; i < iterations; i++) {
				
				System.out.println(Integer.toString(i+1) + "/" + Integer.toString(iterations));
				
				if(f.exists()) {
					break;
				}
				
				ImageDataset dataset;
				try {
					// Requests 2·batchSize·epochs + 16 images, e.g. batch 32 and 2 epochs gives
					// 144. A failed load skips this iteration but still uses up one of the
					// iteration count.
					dataset = new ImageDataset(imagesFolder, 64, batchSize * epochs + batchSize * epochs + 16);
				}catch(Exception e) {
					e.printStackTrace();
					continue;
				}
				
				System.out.println("Iteration " + Integer.toString(i + 1) + "/" + Integer.toString(iterations));
				double loss = trainer.train(generator, discriminator, learningRate, epochs, batchSize, dataset, epochs, null, null, false, false, new Random());
				// Decays at most once per iteration, even if training crossed several multiples of
				// 2000 steps, and then resynchronizes lastT.
				if(generator.t / 2000 > lastT) {
					learningRate *= 0.95;
					lastT = (int) (generator.t / 2000);
				}
				// Saving after every iteration means stopping via stop.txt or a crash loses at
				// most one iteration.
				saveNetworks();
				System.out.println(Double.toString(loss));
			}
			trainer.dispose();
			
			saveNetworks();
			System.out.println("Done.");
			staticGraph.cleanUp();
			System.exit(0);
		
		}catch(Exception e) {
			System.err.println("Error: ");
			e.printStackTrace();
			System.exit(1);
		}
	
	}
	
	/**
	 * Builds both networks with fresh random weights, then overwrites them from disk only when
	 * both save files exist; the layer shapes must match those files. The generator maps 768 seeds
	 * through a dense layer to 8×8×128, then upsamples three times to 64×64 and ends with 3 linear
	 * channels. The discriminator halves 64×64 down to 4×4 with stride-2 convolutions, then
	 * flattens to 7680 values and densely maps them to 768.
	 */
	private static void loadNets() throws Exception {
		generator = new NeuralNetwork();
		discriminator = new NeuralNetwork();


		Random rng = new Random();
		
		
        //Generator
        generator.addLayer(new ConvDense(new FeedForwardLayer(seedLength, 8*8*128, new LinearUnit(), 0.044, rng)));
		// Reshapes the 8192-wide dense output into 8×8 maps with 128 channels.
		generator.addLayer(new ConvExpand(8*8*128, 8, 8, 128));
		// A 5×5 kernel with padding 2 keeps the 8×8 size, just as the 3×3 kernels with padding 1
		// do in the layers below.
		generator.addLayer(new ConvLayer(8, 8, 128, 5, 5, 135, 1, 2, new ExponentialLinearUnit(1), 0.011408, rng, true, true, cores));
		generator.addLayer(new ConvLayer(8, 8, 135, 3, 3, 135, 1, 1, new ExponentialLinearUnit(1), 0.011408, rng, true, true, cores));
		
		//8x8 135
		generator.addLayer(new ConvUpsample(2));
		//16x16 135
		generator.addLayer(new ConvLayer(16, 16, 135, 3, 3, 135, 1, 1, new ExponentialLinearUnit(1), 0.01, rng, true, true, cores));
		generator.addLayer(new ConvLayer(16, 16, 135, 3, 3, 135, 1, 1, new ExponentialLinearUnit(1), 0.01, rng, true, true, cores));
		
		//16x16 135
		generator.addLayer(new ConvUpsample(2));
		//32x32 135
		generator.addLayer(new ConvLayer(32, 32, 135, 3, 3, 120, 1, 1, new ExponentialLinearUnit(1), 0.01, rng, true, true, cores));
		generator.addLayer(new ConvLayer(32, 32, 120, 3, 3, 120, 1, 1, new ExponentialLinearUnit(1), 0.01, rng, true, true, cores));
		//32x32 120
		generator.addLayer(new ConvUpsample(2));
		//64x64 120
		generator.addLayer(new ConvLayer(64, 64, 120, 3, 3, 64, 1, 1, new ExponentialLinearUnit(1), 0.01, rng, true, true, cores));
		generator.addLayer(new ConvLayer(64, 64, 64, 3, 3, 3, 1, 1, new LinearUnit(), 0.01, rng, true, true, cores));
		//64x64 3
		
        //Discriminator
		discriminator.addLayer(new ConvLayer(64, 64, 3, 3, 3, 120, 1, 1, new ExponentialLinearUnit(1), 0.01, rng, true, true, cores));
		discriminator.addLayer(new ConvLayer(64, 64, 120, 3, 3, 120, 1, 1, new ExponentialLinearUnit(1), 0.01, rng, true, true, cores));
		//64x64 120
		discriminator.addLayer(new ConvLayer(64, 64, 120, 4, 4, 240, 2, 1, new ExponentialLinearUnit(1), 0.01, rng, true, true, cores));
		//32x32 240
		discriminator.addLayer(new ConvLayer(32, 32, 240, 3, 3, 240, 1, 1, new ExponentialLinearUnit(1), 0.01, rng, true, true, cores));
		discriminator.addLayer(new ConvLayer(32, 32, 240, 4, 4, 360, 2, 1, new ExponentialLinearUnit(1), 0.01, rng, true, true, cores));
		//16x16 360
		discriminator.addLayer(new ConvLayer(16, 16, 360, 3, 3, 360, 1, 1, new ExponentialLinearUnit(1), 0.01, rng, true, true, cores));
		discriminator.addLayer(new ConvLayer(16, 16, 360, 4, 4, 360, 2, 1, new ExponentialLinearUnit(1), 0.01, rng, true, true, cores));
		//8x8 360
		discriminator.addLayer(new ConvLayer(8, 8, 360, 3, 3, 480, 1, 1, new ExponentialLinearUnit(1), 0.01, rng, true, true, cores));
		discriminator.addLayer(new ConvLayer(8, 8, 480, 4, 4, 480, 2, 1, new ExponentialLinearUnit(1), 0.01, rng, true, true, cores));
		discriminator.addLayer(new ConvFlatten(4, 4, 480));//Convert to 1D Vector
		discriminator.addLayer(new ConvDense(new FeedForwardLayer(4*4*480, seedLength, new LinearUnit(), 0.0110485, rng)));//Output reconstructed seed
		
		File generatorFile = new File(saveBasePath + "_generator.dat");
		File discriminatorFile = new File(saveBasePath + "_discriminator.dat");
		
		// If only one file exists, neither is loaded and both networks keep their random
		// initialization.
		if(generatorFile.exists() && discriminatorFile.exists()) {
			FileIO.loadNeuralNetwork(generatorFile.getPath(), generator);
			FileIO.loadNeuralNetwork(discriminatorFile.getPath(), discriminator);
		}else {
			System.err.println("WAIT!");
		}
		
		//Calculate number of parameters
		long totalParams = 0;
		// Counts weights across both networks by summing the length of each parameter matrix's w
		// array.
		for(Matrix m : generator.getParameters()) {
			totalParams += m.w.length;
		}
		for(Matrix m : discriminator.getParameters()) {
			totalParams += m.w.length;
		}
		
		System.out.println("Loaded. " + Long.toString(totalParams) + " total parameters.");
	}
	
	/**
	 * Overwrites both files on every call, generator first.
	 */
	private static void saveNetworks() throws Exception {
		FileIO.saveNeuralNetwork(saveBasePath + "_generator.dat", generator);
		FileIO.saveNeuralNetwork(saveBasePath + "_discriminator.dat", discriminator);
		
		System.out.println("Saved.");
	}
	
	private static Tensor seedTensor() throws Exception {
		
		// A new unseeded Random on each call, so every generated image comes from a different
		// seed.
		return Tensor.rand(1, seedLength, 1, 1, new Random());
		
	}
	
	private static BufferedImage generateImage() throws Exception {

		// The forward pass is bracketed by resets so no state from this sample reaches the next
		// sample or the next training step.
		generator.resetState();
		Tensor genOut = generator.forward(seedTensor(), staticGraph);
		generator.resetState();
		return asImage(genOut);
	
	}
	
	/**
	 * Holds one DataSequence whose steps each carry an image tensor as input and null as target.
	 * The declared input is the 768-long seed and the output is targetSize² with 3 channels when
	 * color is set.
	 */
	private static class ImageDataset extends DataSet{

		@Override
		public void DisplayReport(NeuralNetwork model, Random rng) throws Exception {
			try {
				long time = System.currentTimeMillis();
				ImageIO.write(generateImage(), "png", new File("GAN/GAN_output" + Long.toString(time) + ".png"));//Generated examples
				ImageIO.write(asImage(training.get(0).getDataStep(rng.nextInt(training.get(0).getSequenceLength())).input), "png", new File("GAN/GAN_output" + Long.toString(time + 1) + ".png"));//Example from dataset
			}catch(Exception e) {
				//Just ignore this, not having the sample image is not fatal
				System.err.println("Error generating sample image: ");
				e.printStackTrace();
			}
			System.err.println("a");
		}
		
		@Override
		public Nonlinearity getModelOutputUnitToUse() {
			// Tanh keeps model outputs in [-1,1], the same range asTensor maps pixels into.
			return new TanhUnit();
		}
		
		/**
		 * Field initializers run before the constructor body, so color is already true when the
		 * dimensions below are computed.
		 */
		private boolean color = true;
		
		public ImageDataset(File framesFolder, int targetSize, int numImages) throws Exception {
			
			this.training = new ArrayList<DataSequence>();
			this.inputDimension = new TensorDimensions(1, seedLength, 1);
			this.outputDimension = new TensorDimensions(targetSize, targetSize, color ? 3 : 1);
			
			RanMT rn = new RanMT();
			
			File[] files = framesFolder.listFiles();
			int imageCount = files.length;

			DataSequence seq = new DataSequence();
			
			System.out.println("Loading images...");
			
			int prevPercent = 0;
			System.out.print("|");
			// The 98 dashes between two bars give a 100-column frame, matching one '>' per
			// percent.
			for(int i = 0; i < 98; i++) {
				System.out.print("-");
			}
			System.out.println("|");
			
			for(int j = 0; j < numImages; j++) {
				while (((int)((double)j / numImages*100.0)) > prevPercent) {
					System.out.print(">");
					prevPercent++;
				}
				
				int randomImageIndx = 0;
				// When at least as many images are requested as files exist, files are taken in
				// listing order until they run out. Otherwise the index is drawn with replacement,
				// so duplicates are possible.
				if(numImages >= imageCount) {
					randomImageIndx = j;
					if(randomImageIndx >= imageCount) {
						break;
					}
				}else {
					// Scales raw() by imageCount − 3 and adds 1. Example: 200 files gives indices
					// 1 to 197, so the first and the last two entries of the listing are not
					// picked.
					randomImageIndx = (int) (rn.raw() * (imageCount-3)) + 1;
				}
				// A directory hit still uses up a draw, so the dataset can end up smaller than
				// numImages.
				if(files[randomImageIndx].isDirectory()) {
					continue;
				}
				FileInputStream fis = new FileInputStream(files[randomImageIndx]);
			    FileChannelInputStream in = new FileChannelInputStream(fis.getChannel());
			    BufferedImage currImage = null;
			    try {
			    	// ImageIO.read returns null for formats it cannot decode; such files pass
			    	// through and are dropped by the null check below.
			    	currImage = ImageIO.read(in);
			    }catch(Exception e) {
			    	//IGNORE
			    	System.err.println("Error reading image (probably not a valid image file): ");
			    	e.printStackTrace();
			    	continue;
			    }finally {
			    	// The finally block closes both streams even when the catch continues to the
			    	// next file.
			    	in.close();
			    	fis.close();
			    }
			    
				if(currImage != null) {
					// Non-square images are scaled so the longer side equals targetSize, keeping
					// the aspect ratio, and centred on black. Example: 128×64 with target 64 gives
					// width 64 and height 32, so startx is 0 and starty is 16.
					if(currImage.getWidth() != currImage.getHeight()) {
				    	int width = currImage.getWidth();
				    	int height = currImage.getHeight();
				    	
				    	//Only cut it according to size and don't squish!
				    	if(width < height) {
				    		width = (int)((double)targetSize / height * width);
				    		height = targetSize;
				    	}else {
				    		height = (int)((double)targetSize / width * height);
				    		width = targetSize;
				    	}
				    	
				    	int startx = (targetSize - width) / 2;
				    	int starty = (targetSize - height) / 2;
				    	
				    	BufferedImage resImage = new BufferedImage(targetSize, targetSize, BufferedImage.TYPE_INT_RGB);
				    	Graphics g = resImage.getGraphics();
				    	g.drawImage(currImage, startx, starty, width, height, null);
				    	g.dispose();
				    	
				    	Tensor t = asTensor(resImage, color);
				    	seq.addDataStep(new DataStep(t.clone(), null));
				    }else {
				    	BufferedImage resImage = new BufferedImage(targetSize, targetSize, BufferedImage.TYPE_INT_RGB);
				    	Graphics g = resImage.getGraphics();
				    	g.drawImage(currImage, 0, 0, targetSize, targetSize, null);
				    	g.dispose();
				    	
				    	Tensor t = asTensor(resImage, color);
				    	seq.addDataStep(new DataStep(t.clone(), null));
				    	
						//Flip vertically
				    	AffineTransform tx = AffineTransform.getScaleInstance(1, -1);
				    	// Scaling y by −1 and then translating by −height maps row y to height −
				    	// y, so the flipped image stays inside the frame.
				    	tx.translate(0, -resImage.getHeight(null));
				    	AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
				    	resImage = op.filter(resImage, null);
				    	
				    	t = asTensor(resImage, color);
				    	seq.addDataStep(new DataStep(t, null));
				    }
				}
			}
			
			// Fills the bar up to 100 marks when the loop ended early or rounding left it short.
			for(int i = 0; i < 100 - prevPercent; i++) {
				System.out.print(">");
			}
			System.out.println();
			
			training.add(seq);
			
		}
	}
	
	/**
	 * Reads tensor element (row j, column i) into pixel (x i, y j) and maps [-1,1] to [0,255] with
	 * truncation, then clamps. Example: 0.0 becomes 127 and 1.2 becomes 280, clamped to 255. Any
	 * depth other than 3 is drawn as gray from matrix 0 alone.
	 */
	public static BufferedImage asImage(Tensor t) throws Exception {
		
		BufferedImage img = new BufferedImage(t.width, t.height, BufferedImage.TYPE_INT_RGB);
		for(int i = 0; i < t.width; i++) {
			for(int j = 0; j < t.height; j++) {
				//[-1;1] to [0;255]
				if(t.depth == 3) {//RGB 3 feature maps per. output
					int r = (int) (((t.matrices[0].getW(j, i) + 1.0) / 2.0) * 255.0);
					int g = (int) (((t.matrices[1].getW(j, i) + 1.0) / 2.0) * 255.0);
					int b = (int) (((t.matrices[2].getW(j, i) + 1.0) / 2.0) * 255.0);
			
					if(r < 0) {
						r = 0;
					}
					if(r > 255) {
						r = 255;
					}
					if(g < 0) {
						g = 0;
					}
					if(g > 255) {
						g = 255;
					}
					if(b < 0) {
						b = 0;
					}
					if(b > 255) {
						b = 255;
					}
			
					img.setRGB(i, j, new Color(r, g, b).getRGB());
				}else {//Grayscale, 1 feature map per.
					int col = (int) (((t.matrices[0].getW(j, i) + 1.0) / 2.0) * 255.0);
				
					if(col < 0) {
						col = 0;
					}
					if(col > 255) {
						col = 255;
					}
			
					img.setRGB(i, j, new Color(col, col, col).getRGB());
				}
			}
		}
		return img;
	
	}
	
	/**
	 * Inverse of asImage: each channel c in [0,255] becomes c/255·2 − 1, so 0 gives −1.0, 255
	 * gives 1.0 and 128 gives about 0.004. The alpha byte is masked away. Grayscale mode stores
	 * the mean of the three channels.
	 */
	public static Tensor asTensor(BufferedImage img, boolean color) {
		
		Tensor toReturn = new Tensor(img.getWidth(), img.getHeight(), color ? 3 : 1);
		
		for(int i = 0; i < img.getWidth(); i++) {
			for(int j = 0; j < img.getHeight(); j++) {
				int rgb = img.getRGB(i, j);
				int red = (rgb >> 16) & 0xFF;
				int green = (rgb >> 8) & 0xFF;
				int blue = rgb & 0xFF;
				
				//[-1;1]
				if(!color) {
					double col = red + green + blue;
					col /= 3.0;
					col = (col / 255.0) * 2.0 - 1.0;
					toReturn.matrices[0].setW(j, i, col);
				}else {
					double r = (red / 255.0) * 2.0 - 1.0;
					double g = (green / 255.0) * 2.0 - 1.0;
					double b = (blue / 255.0) * 2.0 - 1.0;
					toReturn.matrices[0].setW(j, i, r);
					toReturn.matrices[1].setW(j, i, g);
					toReturn.matrices[2].setW(j, i, b);
				}
			}
		}
		return toReturn;
		
	}
	
}
