/*
 * Tests the optimizers and GANTrainer on tiny networks. Each optimizer must move every weight
 * against a gradient of alternating sign, zero the gradients and raise the update count once. A
 * short GAN run must give a finite, positive loss and change both networks. The generator's first
 * weights must still move when one discriminator weight matrix is zeroed.
 */
package trainer;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import datastructs.DataSequence;
import datastructs.DataSet;
import datastructs.DataStep;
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

public class TrainerTest {

	static List<double[]> values(NeuralNetwork net) {
		List<double[]> result = new ArrayList<>();
		for(Matrix m : net.getParameters()) {
			// Clones each array, so later in-place updates do not alter the snapshot.
			result.add(m.w.clone());
		}
		return result;
	}

	@Test
	void eachOptimizerStepsAgainstTheGradient() throws Exception {
		Random rng = new Random(3);
		for(Optimizer opt : new Optimizer[] {new BasicSGD(0.5), new RMSProp(0.5, 5, 1e-9), new Adam(0.5, 0.99, 1e-9), new AMSGrad(0.5, 0.99, 1e-9)}) {
			NeuralNetwork net = new NeuralNetwork();
			net.addLayer(new ConvDense(new FeedForwardLayer(3, 2, new LinearUnit(), 0.1, rng)));
			List<double[]> before = values(net);
			List<Matrix> params = net.getParameters();
			for(Matrix m : params) {
				for(int i = 0; i < m.dw.length; i++) {
					// Even positions get +4 and odd ones -4, so a step against the gradient lowers
					// even weights and raises odd ones, as checked below.
					m.dw[i] = i % 2 == 0 ? 4 : -4;
				}
			}
			opt.updateParameters(net, 0.01, 2);
			for(int p = 0; p < params.size(); p++) {
				Matrix m = params.get(p);
				for(int i = 0; i < m.w.length; i++) {
					assertEquals(i % 2 == 0, m.w[i] < before.get(p)[i], opt.getClass().getSimpleName());
					assertEquals(0, m.dw[i]);
				}
			}
			// One update call leaves t at 1.
			assertEquals(1, net.t);
		}
	}

	/** A generator from a seed of 4 to 4x4x3 images, and a discriminator from those back to 4 values. */
	static NeuralNetwork[] networks(Random rng) {
		NeuralNetwork generator = new NeuralNetwork();
		generator.addLayer(new ConvDense(new FeedForwardLayer(4, 8, new LinearUnit(), 0.3, rng)));
		generator.addLayer(new ConvExpand(8, 2, 2, 2));
		generator.addLayer(new ConvUpsample(2));
		generator.addLayer(new ConvLayer(4, 4, 2, 3, 3, 3, 1, 1, new TanhUnit(), 0.3, rng, true, true, 2));
		NeuralNetwork discriminator = new NeuralNetwork();
		discriminator.addLayer(new ConvLayer(4, 4, 3, 3, 3, 2, 1, 1, new ExponentialLinearUnit(1), 0.3, rng, true, true, 1));
		// ConvFlatten(4, 4, 2) gives 4*4*2 = 32 values, which is the dense layer's input size.
		discriminator.addLayer(new ConvFlatten(4, 4, 2));
		discriminator.addLayer(new ConvDense(new FeedForwardLayer(32, 4, new LinearUnit(), 0.3, rng)));
		return new NeuralNetwork[] {generator, discriminator};
	}

	/** Four random 4x4x3 images in one sequence. */
	static DataSet images(Random rng) {
		// An anonymous DataSet with an empty report and tanh as its output unit, so only the
		// training list matters here.
		DataSet data = new DataSet() {
			public void DisplayReport(NeuralNetwork model, Random r) {}
			public Nonlinearity getModelOutputUnitToUse() {
				return new TanhUnit();
			}
		};
		data.inputDimension = new DataSet.TensorDimensions(1, 4, 1);
		data.training = new ArrayList<>();
		DataSequence seq = new DataSequence();
		for(int i = 0; i < 4; i++) {
			// Each step holds a random 4x4x3 image and a null target.
			seq.addDataStep(new DataStep(Tensor.rand(4, 4, 3, 0.5, rng), null));
		}
		data.training.add(seq);
		return data;
	}

	@Test
	void ganTrainerTrainsBothNetworks() throws Exception {
		Random rng = new Random(5);
		NeuralNetwork[] nets = networks(rng);
		NeuralNetwork generator = nets[0], discriminator = nets[1];
		DataSet data = images(rng);
		List<double[]> genBefore = values(generator), discBefore = values(discriminator);
		GANTrainer trainer = new GANTrainer(new Adam(0.5, 0.99, 1e-9), 0.5);
		double loss = trainer.train(generator, discriminator, 0.01, 2, 2, data, 2, null, null, false, false, rng);
		trainer.dispose();
		assertTrue(Double.isFinite(loss) && loss > 0);
		assertEquals(2, generator.t);
		assertEquals(2, discriminator.t);
		// deepEquals compares the double arrays element by element, so a single moved weight makes
		// them differ.
		assertFalse(java.util.Arrays.deepEquals(genBefore.toArray(), values(generator).toArray()));
		assertFalse(java.util.Arrays.deepEquals(discBefore.toArray(), values(discriminator).toArray()));
	}

	@Test
	void generatorLossReachesTheGenerator() throws Exception {
		// With the discriminator's output zeroed, the generator decodes zeros for it, so its first
		// weights can move only through the generator loss on its own output.
		Random rng = new Random(5);
		NeuralNetwork[] nets = networks(rng);
		List<Matrix> discParams = nets[1].getParameters();
		java.util.Arrays.fill(discParams.get(discParams.size() - 2).w, 0);
		// Cloned before training, because the optimizer updates this array in place.
		double[] first = nets[0].getParameters().get(0).w.clone();
		GANTrainer trainer = new GANTrainer(new Adam(0.5, 0.99, 1e-9), 0.5);
		trainer.train(nets[0], nets[1], 0.01, 1, 2, images(rng), 1, null, null, false, false, rng);
		trainer.dispose();
		assertFalse(java.util.Arrays.equals(first, nets[0].getParameters().get(0).w));
	}
}
