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
			assertEquals(1, net.t);
		}
	}

	@Test
	void ganTrainerTrainsBothNetworks() throws Exception {
		Random rng = new Random(5);
		NeuralNetwork generator = new NeuralNetwork();
		generator.addLayer(new ConvDense(new FeedForwardLayer(4, 8, new LinearUnit(), 0.3, rng)));
		generator.addLayer(new ConvExpand(8, 2, 2, 2));
		generator.addLayer(new ConvUpsample(2));
		generator.addLayer(new ConvLayer(4, 4, 2, 3, 3, 3, 1, 1, new TanhUnit(), 0.3, rng, true, true, 2));
		NeuralNetwork discriminator = new NeuralNetwork();
		discriminator.addLayer(new ConvLayer(4, 4, 3, 3, 3, 2, 1, 1, new ExponentialLinearUnit(1), 0.3, rng, true, true, 1));
		discriminator.addLayer(new ConvFlatten(4, 4, 2));
		discriminator.addLayer(new ConvDense(new FeedForwardLayer(32, 4, new LinearUnit(), 0.3, rng)));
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
			seq.addDataStep(new DataStep(Tensor.rand(4, 4, 3, 0.5, rng), null));
		}
		data.training.add(seq);
		List<double[]> genBefore = values(generator), discBefore = values(discriminator);
		GANTrainer trainer = new GANTrainer(new Adam(0.5, 0.99, 1e-9), 0.5);
		double loss = trainer.train(generator, discriminator, 0.01, 2, 2, data, 2, null, null, false, false, rng);
		trainer.dispose();
		assertTrue(Double.isFinite(loss) && loss > 0);
		assertEquals(2, generator.t);
		assertEquals(2, discriminator.t);
		assertFalse(java.util.Arrays.deepEquals(genBefore.toArray(), values(generator).toArray()));
		assertFalse(java.util.Arrays.deepEquals(discBefore.toArray(), values(discriminator).toArray()));
	}
}
