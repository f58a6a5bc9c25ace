package trainer;

import pelnotec.GPUGraph;
import pelnotec.Graph;

import datastructs.DataSequence;
import datastructs.DataSet;
import datastructs.DataStep;

import java.util.List;
import java.util.Random;

import matrix.Matrix;
import matrix.Tensor;

import model.NeuralNetwork;

import util.CLUtils;
import util.FileIO;
import util.NNDevice;

/**
 * A basic implementation of a trainer for a generative adversarial network (<b><i>BEGAN-style model</i></b>).
 *
 */
public class GANTrainer {

    private Optimizer method;
    private double gamma;
    private Graph trainGraph;

    /**
     * Runs on a plain CPU graph with training enabled; the other constructor chooses the graph
     * from the devices given.
     */
    public GANTrainer(Optimizer method, double gamma){
        this.method = method;
        this.gamma = gamma;
        trainGraph = new Graph(true);
    }

    /**
     * Devices are passed to createGraph; none, or a null first device, also gives a CPU graph.
     */
    public GANTrainer(Optimizer method, double gamma, NNDevice... dev) throws Exception {
        this.method = method;
        this.gamma = gamma;
        this.trainGraph = createGraph(dev, true);
    }

    /**
     * Runs the training algorithm.
     * @param generator The constructed NeuralNetwork model that will be used for generation.
     * @param discriminator The constructed NeuralNetwork model that will be used for discrimination.
     * @param learningRate The learning rate used to train. The ideal learning rate greatly depends on the optimizer implementation.
     * @param epochs The maximum amount of epochs to train. Set this high if you wish to train indefinitely until satisfied
     * @param batchSize The amount of training samples run before the model updates its weights
     * @param data The dataset containing training and testing data for both the generator and the discriminator
     * @param reportEveryNthEpoch After this many epochs, display a performance report to stdout
     * @param generatorSavefile The save file to where the generator will export itself
     * @param discriminatorSavefile The save file to where the discriminator will export itself
     * @param loadFromSave Try to initialize both models from their save files before training
     * @param autosave Save the model on every epoch. Useful for remote training instances to prevent loss if terminated
     * @param rng A generic RNG. Try to not define on inside the method
     * @return the training loss of the last epoch run
     * @throws Exception This can be a failed save, an invalid training loss, or an invalid data dimension.
     */
    public double train(NeuralNetwork generator, NeuralNetwork discriminator, double learningRate, int epochs, int batchSize, DataSet data, int reportEveryNthEpoch, String generatorSavefile, String discriminatorSavefile, boolean loadFromSave, boolean autosave, Random rng) throws Exception {
        // dispose() sets the graph to null, so a disposed trainer cannot train again.
        if(trainGraph == null){
            throw new Exception("Trainer disposed");
        }
        // A failed load is reported and training carries on from the models' current weights; the
        // exception is not rethrown.
        if(loadFromSave){
            System.out.println("initializing model from saved state...");
            try{
                FileIO.loadNeuralNetwork(generatorSavefile, generator);
                FileIO.loadNeuralNetwork(discriminatorSavefile, discriminator);
            } catch(Exception e){
                System.out.println("Oops. Unable to load from a saved state.");
                System.out.println("WARNING: " + e.getMessage());
                System.out.println("Continuing from freshly initialized model instead.");
            }
        }
        // Returned unchanged when epochs is zero or negative, since the loop body never runs.
        double result = 1.0;
        for (int epoch = 0; epoch < epochs; epoch++) {
            String show = "Trainer: epoch[" + Integer.toString(epoch + 1) + "/" + Integer.toString(epochs) + "]";
            System.out.println(show);

            double reportedLossTrain = passTensors(learningRate, generator, discriminator, batchSize, data.inputDimension, data.training, true, rng);
            result = reportedLossTrain;
            if (Double.isNaN(reportedLossTrain) || Double.isInfinite(reportedLossTrain)) {
                throw new Exception("WARNING: invalid value for training loss. Try lowering learning rate.");
            }
            show = "train loss = " + String.format("%.5f", reportedLossTrain);
            System.out.println(show);

            // Reports after epochs reportEveryNthEpoch, 2*reportEveryNthEpoch, and so on; with 5
            // that is epochs 5 and 10 (indices 4 and 9). The value must be positive, because zero
            // makes the modulo throw ArithmeticException.
            if( epoch %reportEveryNthEpoch == (reportEveryNthEpoch - 1)) {
                data.DisplayReport(generator, rng);
            }
            if(autosave){
                System.out.println("Autosaving model...");
                FileIO.saveNeuralNetwork(generatorSavefile, generator);
                FileIO.saveNeuralNetwork(discriminatorSavefile, discriminator);
                System.out.println("Complete!");
            }
            // Stops only on an exact zero loss, after this epoch's report and autosave have run.
            if (reportedLossTrain == 0.0) {

                System.out.println("Optimal loss reached. Trainer done.");
                break;
            }
        }
        return result;
    }

    public void dispose(){
        trainGraph.cleanUp();
        trainGraph = null;
    }

    /**
     * Only the first two devices are used. One device gives a single GPU graph, and two or more
     * give a multi-GPU graph over dev[0] and dev[1].
     */
    private synchronized Graph createGraph(NNDevice[] dev, boolean applyTraining) throws Exception {
        if (dev == null || dev.length == 0 || dev[0] == null) {
            return new Graph(applyTraining);
        }
        else if (dev.length == 1) {
            return CLUtils.createGraph(dev[0], applyTraining);
        }
        else {
            return CLUtils.createGraph(dev[0], dev[1], applyTraining);
        }
    }


    /**
     * Public and kept across epochs and calls. The update in passTensors clamps it to [0, 1] after
     * every sample.
     */
    public double k_s = 0; //balance constant between the real and generated discriminator losses

    /**
     * Passes tensors forward through the models
     * @param generator: the model that generates data
     * @param discriminator: the model that discriminates between true and generated data
     * @param batchSize: the size of training batch to pass through
     * @param seedSize: the size of the seed tensor passed to the generator.
     * @param sequences: the training sequences
     * @param applyTraining: whether or not to apply backpropogation to model weights
     * @return Absolute value of the mean of the average discriminator loss and the average generator loss
     */
    private double passTensors(double learningRate, NeuralNetwork generator, NeuralNetwork discriminator, int batchSize, DataSet.TensorDimensions seedSize, List<DataSequence> sequences, boolean applyTraining, Random rng) throws Exception {
        double numLossDisc = 0;
        double denomLossDisc = 0;
        double numLossGen = 0;
        double denomLossGen = 0;

        Tensor discIn2 = null;
        Tensor genIn = null;
        Tensor genOut = null;
        Tensor discOut1 = null;
        Tensor discOut2 = null;


        // Draws a 100-character ruler (two bars and 98 dashes) for the progress bar printed below
        // it.
        System.out.print("|");
        for (int i = 0; i < 98; i++) {
            System.out.print("-");
        }
        System.out.println("|");

        int totalSteps = batchSize;
        int prevPercent = 0;
        // Keeps GPU parameters in place for the whole batch. It is switched back off only after
        // the update, so an exception in between leaves it on.
        if (trainGraph instanceof GPUGraph) {
            ((GPUGraph) trainGraph).forceKeepParameters(true);
        }

        for (int j = 0; j < batchSize; j++) {

            // Integer percent of samples done; with batchSize 4, j = 1 gives 25 and prints 25 more
            // '>' marks.
            int curPercent = (int) (((double) j / totalSteps) * 100);
            while (curPercent > prevPercent) {
                System.out.print(">");
                prevPercent++;
            }

            // Reset recurrent data
            discriminator.resetState();
            generator.resetState();

            // Create random tensor input
            genIn = betterRandom(seedSize, rng);

            // Generator forward pass, recorded when training so the generator loss written into
            // genOut's gradient reaches the generator in the backward pass below.
            trainGraph.setApplyingBackprop(applyTraining);
            genOut = generator.forward(genIn, trainGraph);
            trainGraph.setApplyingBackprop(true);

            /* Sample real data. */
            discIn2 = getRandomTensorStep(sequences, rng).input.clone();

            // Add small uniform noise to both generated and real data
            for (int i = 0; i < genOut.depth; i++) {
                Matrix m1 = genOut.matrices[i];
                Matrix m2 = discIn2.matrices[i];
                for (int l = 0; l < m1.w.length; l++) {
                    m1.w[l] += 2.0 * (rng.nextDouble() - 0.5) * 0.1;
                    m2.w[l] += 2.0 * (rng.nextDouble() - 0.5) * 0.1;
                }
            }

            // The discriminator gets its own copy, while genOut itself stays the target for the
            // generator loss.
            Tensor genOut2 = genOut.clone();

            discOut1 = generator.forward(discriminator.forward(genOut2, trainGraph), trainGraph);
            discOut2 = generator.forward(discriminator.forward(discIn2, trainGraph), trainGraph);


            // Only the real and generated copies that were actually fed forward are compared with
            // their reconstructions.
            numLossDisc += full_d_loss(discIn2, genOut2, discOut2, discOut1, k_s);

            denomLossDisc += 1;

            numLossGen += L_loss(discOut1, genOut);

            denomLossGen += 1;

            if (applyTraining) {
                // Only per-sample gradients are written here. trainGraph.backward() runs once
                // after the loop, and the optimizer is then given batchSize.
                full_d_loss_backward(discIn2, genOut2, discOut2, discOut1, k_s);
                L_loss_backward(discOut1, genOut, 1);
            }

            // Update k balanace
            k_s = k_s + 0.001 * ((gamma * L_loss(discIn2, discOut2)) - L_loss(genOut, discOut1));
            k_s = Math.max(0, Math.min(1, k_s));

        }

        // One backward pass and one update per call, so each "epoch" is a single batch of random
        // samples.
        if (applyTraining) {
            trainGraph.backward();
            method.updateParameters(discriminator, learningRate, batchSize);
            method.updateParameters(generator, learningRate, batchSize);
        }

        if (trainGraph instanceof GPUGraph) {
            ((GPUGraph) trainGraph).forceKeepParameters(false);
        }

        // Fills the progress bar up to 100 marks, because the loop never reaches 100 percent on
        // its own.
        for (int i = 0; i < 100 - prevPercent; i++) {
            System.out.print(">");
        }
        System.out.println();

        // Averages the mean discriminator loss and the mean generator loss. A batchSize of 0 gives
        // 0/0, which is NaN, and train() rejects it.
        return Math.abs((numLossDisc / denomLossDisc + numLossGen / denomLossGen) * 0.5);
    }

    /**
     * Returns a random step from the training data
     * @param s - A collection of sequences of Tensor input/output datasteps
     * @param rng - Random object to facilitate pseudorandom stepping
     * @return random data step from the given sequences
     */
    private DataStep getRandomTensorStep(List<DataSequence> s, Random rng) {
        // Picks a sequence, then a step, uniformly. An empty list or an empty sequence makes
        // nextInt throw IllegalArgumentException.
        DataSequence seq = s.get(rng.nextInt(s.size()));
        int step = rng.nextInt(seq.getSequenceLength());
        return seq.getDataStep(step);
    }

    /**
     * Returns a tensor of the given dimensions initialized to random values in the
     * range [0, 1], drawn from a standard normal distribution and resampled until in range.
     * @param dim: the desired dimensions of the random tensor
     * @param r: the random number generator
     * @return tensor of the given dimensions populated with random values in the domain [0, 1]
     */
    private Tensor betterRandom(DataSet.TensorDimensions dim, Random r) {
        Tensor t = new Tensor(dim.getWidth(), dim.getHeight(), dim.getDepth());
        double d = 0;
        for (int i = 0; i < dim.getDepth(); i++) {
            Matrix m = t.matrices[i];
            for (int j = 0; j < m.w.length; j++) {
                // Rejection sampling keeps only draws in [0, 1]. About 34% of standard normal
                // draws qualify, so each element takes about three draws on average.
                for(d = r.nextGaussian(); d < 0 || d > 1; d=r.nextGaussian()); //value is in the range 0-1
                m.w[j] = d;
            }
        }
        return t;
    }

    /**
     *  outputs = D-out-real, D-out-gen-1
     */
    public double D_loss(Matrix real_out, Matrix fake_out) throws Exception {
        //return 0.5 * (real_out - 1)^2 + (fake_out)^2
        return 0.5 * Math.pow((real_out.w[0] - 1), 2) +  (Math.pow((fake_out.w[0]), 2));
    }


    /**
     * 1*(D_out_real - 1)
     * 2*(D_out_gen_1)
     */
    public void D_loss_backward(Matrix real_out, Matrix fake_out) throws Exception {
        // Assigns rather than adds, so any gradient already in these cells is replaced.
        real_out.dw[0] = 1 * (real_out.w[0] - 1);
        fake_out.dw[0] = 2 * fake_out.w[0];
    }



    /**
     * outputs = D_out
     * loss = (1/2)[D_out - 1]^2
     */
    public double G_loss(Matrix D_out) throws Exception {
        return 0.5*Math.pow((D_out.w[0] - 1), 2);
    }



    /**
     * outputs = D_out
     * gradient of loss = D_out - 1
     */
    public void G_loss_backward(Matrix D_out) throws Exception {
        D_out.dw[0] = D_out.w[0] - 1;
    }


    /**
     *  loss = L_loss(real_original, real_D) - k * L_loss(fake_original, fake_D)
     */
    private double full_d_loss(Tensor real_original, Tensor fake_original, Tensor real_D, Tensor fake_D, double k) throws Exception {
        // With k = 0 the discriminator only reconstructs real data; as k grows toward 1, it is
        // pushed harder to reconstruct generated data badly.
        return L_loss(real_original, real_D) - k * L_loss(fake_original, fake_D);
    }


    /**
     * Computes the backpropogation if fitting the discriminatory loss function with a gradient descent optimizer (NAG, ADAM, AdaGrad).
     * @param: real_original - the original set of data inputs Xi
     * @param: fake_original - the generated data m_in
     * @param: real_D - the discriminated original calculated output
     * @param: fake_D - the discriminated generated output
     * @param: k - A balance parameter for how the discriminator should learn vs the generator
     */
    private void full_d_loss_backward(Tensor real_original, Tensor fake_original, Tensor real_D, Tensor fake_D, double k) throws Exception {
        L_loss_backward(real_original, real_D, 1);
        // The negative weight matches the minus sign on the generated term in full_d_loss.
        L_loss_backward(fake_original, fake_D, -k);
    }



    /**
     * Mean absolute error between original and d_out.
     */
    private double L_loss(Tensor original, Tensor d_out) throws Exception {
        if (d_out.depth != original.depth || d_out.height != original.height || d_out.width != original.width) {
            throw new Exception("Invalid dims");
        }
        // Divides by every element, so a 4x4x2 tensor averages over 32 values.
        int n = d_out.depth * d_out.width * d_out.height;

        double res = 0;
        for (int i = 0; i < d_out.depth; i++) {
            Matrix m1 = original.matrices[i];
            Matrix m2 = d_out.matrices[i];
            for (int j = 0; j < m1.w.length; j++) {
                res += Math.abs(m1.w[j] - m2.w[j]);
            }
        }
        res /= n;
        return res;
    }

    //Writes k * sign(d_out - original) into the gradient of d_out
    private void L_loss_backward(Tensor original, Tensor d_out, double k) throws Exception {
        if (d_out.depth != original.depth || d_out.height != original.height || d_out.width != original.width) {
            throw new Exception("Invalid dims");
        }
        for (int i = 0; i < d_out.depth; i++) {
            Matrix m1 = original.matrices[i];
            Matrix m2 = d_out.matrices[i];
            for (int j = 0; j < m1.dw.length; j++) {
                // Writes the sign of the difference scaled by k, for example -k where d_out is
                // below original. It assigns rather than accumulates.
                m2.dw[j] = k*((m2.w[j] - m1.w[j])/Math.abs(m2.w[j] - m1.w[j]));
            }
        }
    }

}
