/*
 * Draws a full-screen textured grid whose texture coordinates are displaced by a damped ripple
 * simulation, and builds 4x4 color matrices that permute, invert or slowly rotate the RGB
 * channels. initialize must run first, sizing the grid, allocating the vertex, index and three
 * wave buffers and filling the mesh. render then steps the waves at a fixed 0.033 s rate, blends
 * the two latest states and rewrites only texture coordinates, while applyRipple injects impulses
 * into the same static buffers.
 */
package com.jalnofen.foggytrees;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

public final class FoggyMeshRenderer {
   /**
    * Stage progress for updateTransform, shared by its diff and non-diff branches, so toggling
    * diff continues the cycle from the same point.
    */
   private static float progressX = 0.0f;
   private static float progressY = 0.0f;
   private static float progressZ = 0.0f;
   public static Matrix4 transformMatrix = new Matrix4();
   public static Mesh mesh;
   /**
    * Texture spans from the scale-factor methods: 1 on the axis that fills the virtual size, below
    * 1 on the cropped axis.
    */
   private static float scaleX;
   private static float scaleY;
   private static float[] vertices;
   private static short[] indices;
   /**
    * Replaced by initialize; indices are shorts, so (columns + 1) * (rows + 1) must stay at most
    * 32767.
    */
   private static short columns = 36;
   private static short rows = 60;
   private static float stepX = 1.0F / columns;
   private static float stepY = 1.0F / rows;
   /**
    * Indexed [col][row]; after each step currentWave holds the newest heights and previousWave the
    * older ones, which the next step overwrites, while displayWave holds their blend.
    */
   private static float[][] currentWave;
   private static float[][] previousWave;
   private static float[][] displayWave;
   private static float accumulator;

   /**
    * With transform set, mode is ignored and the animated rotation is returned; modes 0 to 5 pick
    * the six orderings of red, green and blue, and other values fall back to the mode 0 order.
    */
   public static Matrix4 buildChannelMatrix(int mode, boolean diff, boolean transform) {
      if (transform) {
         return updateTransform(diff);
      } else {
         switch (mode) {
            case 0:
               return buildColorMatrix(
                  FoggyMeshRenderer.ChannelColor.Red, FoggyMeshRenderer.ChannelColor.Green, FoggyMeshRenderer.ChannelColor.Blue, 1.0F, diff
               );
            case 1:
               return buildColorMatrix(
                  FoggyMeshRenderer.ChannelColor.Red, FoggyMeshRenderer.ChannelColor.Blue, FoggyMeshRenderer.ChannelColor.Green, 1.0F, diff
               );
            case 2:
               return buildColorMatrix(
                  FoggyMeshRenderer.ChannelColor.Green, FoggyMeshRenderer.ChannelColor.Red, FoggyMeshRenderer.ChannelColor.Blue, 1.0F, diff
               );
            case 3:
               return buildColorMatrix(
                  FoggyMeshRenderer.ChannelColor.Green, FoggyMeshRenderer.ChannelColor.Blue, FoggyMeshRenderer.ChannelColor.Red, 1.0F, diff
               );
            case 4:
               return buildColorMatrix(
                  FoggyMeshRenderer.ChannelColor.Blue, FoggyMeshRenderer.ChannelColor.Red, FoggyMeshRenderer.ChannelColor.Green, 1.0F, diff
               );
            case 5:
               return buildColorMatrix(
                  FoggyMeshRenderer.ChannelColor.Blue, FoggyMeshRenderer.ChannelColor.Green, FoggyMeshRenderer.ChannelColor.Red, 1.0F, diff
               );
            default:
               return buildColorMatrix(
                  FoggyMeshRenderer.ChannelColor.Red, FoggyMeshRenderer.ChannelColor.Green, FoggyMeshRenderer.ChannelColor.Blue, 1.0F, diff
               );
         }
      }
   }

   /**
    * Matrix4(float[]) reads the array column-major, so each group of four is a column and the
    * three arguments become the rows; mode 1 gives columns (1,0,0), (0,0,1), (0,1,0), swapping
    * green and blue.
    */
   private static Matrix4 buildColorMatrix(FoggyMeshRenderer.ChannelColor red, FoggyMeshRenderer.ChannelColor green, FoggyMeshRenderer.ChannelColor blue, float alpha, boolean diff) {
      Vector3 rowRed = new Vector3();
      Vector3 rowGreen = new Vector3();
      Vector3 rowBlue = new Vector3();
      rowRed.x = red.getRed();
      rowRed.y = red.getGreen();
      rowRed.z = red.getBlue();
      rowGreen.x = green.getRed();
      rowGreen.y = green.getGreen();
      rowGreen.z = green.getBlue();
      rowBlue.x = blue.getRed();
      rowBlue.y = blue.getGreen();
      rowBlue.z = blue.getBlue();
      float[] values;
      // Negating every color entry and putting 1 in each column's fourth slot means a row vector v
      // with alpha 1, multiplied as v * M, comes out as 1 minus each permuted channel.
      if (diff) {
         rowRed.x *= -1.0F;
         rowRed.y *= -1.0F;
         rowRed.z *= -1.0F;
         rowGreen.x *= -1.0F;
         rowGreen.y *= -1.0F;
         rowGreen.z *= -1.0F;
         rowBlue.x *= -1.0F;
         rowBlue.y *= -1.0F;
         rowBlue.z *= -1.0F;
         values = new float[]{rowRed.x, rowGreen.x, rowBlue.x, 1.0F, rowRed.y, rowGreen.y, rowBlue.y, 1.0F, rowRed.z, rowGreen.z, rowBlue.z, 1.0F, 0.0F, 0.0F, 0.0F, alpha};
      } else {
         values = new float[]{rowRed.x, rowGreen.x, rowBlue.x, 0.0F, rowRed.y, rowGreen.y, rowBlue.y, 0.0F, rowRed.z, rowGreen.z, rowBlue.z, 0.0F, 0.0F, 0.0F, 0.0F, alpha};
      }

      return new Matrix4(values);
   }

   /**
    * stageX blends from identity at 0 to columns (0,0,1), (1,0,0), (0,1,0) at 1, stageY starts
    * where stageX ends, and stageZ ends at identity, so colors change continuously over a full
    * cycle of about 3 x 8.3 s.
    */
   private static Matrix4 updateTransform(boolean diff) {
      if (diff) {
         float[] stageX = new float[]{
            progressX - 1.0F,
            0.0F,
            -progressX,
            1.0F,
            -progressX,
            progressX - 1.0F,
            0.0F,
            1.0F,
            0.0F,
            -progressX,
            progressX - 1.0F,
            1.0F,
            0.0F,
            0.0F,
            0.0F,
            1.0F
         };
         float[] stageY = new float[]{
            0.0F,
            -progressY,
            progressY - 1.0F,
            1.0F,
            progressY - 1.0F,
            0.0F,
            -progressY,
            1.0F,
            -progressY,
            progressY - 1.0F,
            0.0F,
            1.0F,
            0.0F,
            0.0F,
            0.0F,
            1.0F
         };
         float[] stageZ = new float[]{
            -progressZ,
            progressZ - 1.0F,
            0.0F,
            1.0F,
            0.0F,
            -progressZ,
            progressZ - 1.0F,
            1.0F,
            progressZ - 1.0F,
            0.0F,
            -progressZ,
            1.0F,
            0.0F,
            0.0F,
            0.0F,
            1.0F
         };
         // The first stage with progress at most 1 is used, built from the value before this
         // frame's increment; once all three exceed 1, one call only resets them and returns the
         // last stageZ matrix.
         if (progressX <= 1.0F) {
            transformMatrix.set(stageX);
            progressX += Gdx.graphics.getDeltaTime() / 8.3F;
         } else if (progressY <= 1.0F) {
            transformMatrix.set(stageY);
            progressY += Gdx.graphics.getDeltaTime() / 8.3F;
         } else if (progressZ <= 1.0F) {
            transformMatrix.set(stageZ);
            progressZ += Gdx.graphics.getDeltaTime() / 8.3F;
         } else {
            progressX = 0.0F;
            progressY = 0.0F;
            progressZ = 0.0F;
         }
      } else {
         float[] stageX = new float[]{
            1.0F - progressX,
            0.0F,
            progressX,
            0.0F,
            progressX,
            1.0F - progressX,
            0.0F,
            0.0F,
            0.0F,
            progressX,
            1.0F - progressX,
            0.0F,
            0.0F,
            0.0F,
            0.0F,
            1.0F
         };
         float[] stageY = new float[]{
            0.0F,
            progressY,
            1.0F - progressY,
            0.0F,
            1.0F - progressY,
            0.0F,
            progressY,
            0.0F,
            progressY,
            1.0F - progressY,
            0.0F,
            0.0F,
            0.0F,
            0.0F,
            0.0F,
            1.0F
         };
         float[] stageZ = new float[]{
            progressZ,
            1.0F - progressZ,
            0.0F,
            0.0F,
            0.0F,
            progressZ,
            1.0F - progressZ,
            0.0F,
            1.0F - progressZ,
            0.0F,
            progressZ,
            0.0F,
            0.0F,
            0.0F,
            0.0F,
            1.0F
         };
         if (progressX <= 1.0F) {
            transformMatrix.set(stageX);
            progressX += Gdx.graphics.getDeltaTime() / 8.3F;
         } else if (progressY <= 1.0F) {
            transformMatrix.set(stageY);
            progressY += Gdx.graphics.getDeltaTime() / 8.3F;
         } else if (progressZ <= 1.0F) {
            transformMatrix.set(stageZ);
            progressZ += Gdx.graphics.getDeltaTime() / 8.3F;
         } else {
            progressX = 0.0F;
            progressY = 0.0F;
            progressZ = 0.0F;
         }
      }

      return transformMatrix;
   }

   /**
    * Column 0 maps to clip -1 and the last column to 1; with 36 columns, column 18 gives 0.
    */
   private static float gridToClipX(int col) {
      return 2.0F * col * stepX - 1.0F;
   }

   private static float gridToClipY(int row) {
      return 1.0F - 2.0F * row * stepY;
   }

   /**
    * Accepts fractional columns so wave offsets shift sampling smoothly; with scaleX 0.5, column 0
    * maps to u 0.25 and the last column to 0.75, sampling the middle half.
    */
   private static float warpToScreenX(float rawX) {
      float relativeX = rawX * stepX - 0.5F;
      float scaledX = relativeX * scaleX;
      return scaledX + 0.5F;
   }

   private static float warpToScreenY(float rawY) {
      float relativeY = rawY * stepY - 0.5F;
      float scaledY = relativeY * scaleY;
      return scaledY + 0.5F;
   }

   public static void initialize(float width, float height, float virtualWidth, float virtualHeight, boolean ripple, int gridSize) {
      // Fall back to a minimum size when the surface is too small
      if (width < 320.0F || height < 320.0F) {
         // Landscape becomes 480 x 320; portrait and square become 320 x 480.
         float tempW = width > height ? 480.0F : 320.0F;
         float tempH = height >= width ? 480.0F : 320.0F;
         width = tempW;
         height = tempH;
      }

      // The longer side normalizes to 1 and gets gridSize cells: 1080 x 1920 with gridSize 60
      // gives 0.5625 * 60 = 33.75, truncated to 33 columns, and 60 rows.
      float normalizedWidth = width / Math.max(width, height);
      float normalizedHeight = height / Math.max(width, height);
      scaleX = scaleFactorX(width, height, virtualWidth, virtualHeight);
      scaleY = scaleFactorY(width, height, virtualWidth, virtualHeight);
      // Without ripple a single quad is used, which has no interior vertex, so waves never move it.
      if (ripple) {
         columns = (short)(normalizedWidth * gridSize);
         rows = (short)(normalizedHeight * gridSize);
      } else {
         columns = 1;
         rows = 1;
      }

      stepX = 1.0F / columns;
      stepY = 1.0F / rows;
      vertices = new float[(columns + 1) * (rows + 1) * 4];
      indices = new short[columns * rows * 6];
      currentWave = new float[columns + 1][rows + 1];
      previousWave = new float[columns + 1][rows + 1];
      displayWave = new float[columns + 1][rows + 1];
      mesh = new Mesh(true, vertices.length, indices.length, new VertexAttribute[]{new VertexAttribute(VertexAttributes.Usage.Position, 2, "a_position"), VertexAttribute.TexCoords(0)});
      fillVertices();
      fillIndices();
   }

   /**
    * Clip positions written here never change afterwards, since updateVertices rewrites only the
    * texture pair.
    */
   private static void fillVertices() {
      int idx = 0;

      for (int row = 0; row <= rows; row++) {
         for (int col = 0; col <= columns; col++) {
            vertices[idx++] = gridToClipX(col);
            vertices[idx++] = gridToClipY(row);
            vertices[idx++] = warpToScreenX(col);
            vertices[idx++] = warpToScreenY(row);
         }
      }

      mesh.setVertices(vertices);
   }

   private static void fillIndices() {
      int idx = 0;

      for (int row = 0; row < rows; row++) {
         for (int col = 0; col < columns; col++) {
            // Adding columns + 1 reaches the vertex below and columns + 2 the one below-right;
            // with 2 columns, cell (0,0) gives triangles 4, 3, 0 and 0, 1, 4.
            int topLeft = (columns + 1) * row + col;
            indices[idx++] = (short)(columns + topLeft + 2);
            indices[idx++] = (short)(columns + topLeft + 1);
            indices[idx++] = (short)topLeft;
            indices[idx++] = (short)topLeft;
            indices[idx++] = (short)(topLeft + 1);
            indices[idx++] = (short)(topLeft + columns + 2);
         }
      }

      mesh.setIndices(indices);
   }

   public static void render(boolean animate, float biasX, float biasY) {
      if (animate) {
         accumulator += Gdx.graphics.getDeltaTime();

         // Step the simulation at a fixed rate, then interpolate between the two latest states
         for (; accumulator > 0.033F; accumulator -= 0.033F) {
            simulateWaves();
            // simulateWaves wrote the new state into previousWave; the swap makes it currentWave
            // and leaves the older state for the next step to overwrite.
            float[][] tmp = previousWave;
            previousWave = currentWave;
            currentWave = tmp;
         }

         // A 0.05 s frame runs one step and keeps 0.017 s, so t is about 0.52 between the older
         // and newest state.
         float t = accumulator / 0.033F;
         blendWaves(t);
         updateVertices(displayWave, biasX, biasY);
      } else {
         updateVertices(displayWave, biasX, biasY);
      }
   }

   private static void updateVertices(float[][] grid, float biasX, float biasY) {
      int idx = 0;

      for (int row = 0; row <= rows; row++) {
         for (int col = 0; col <= columns; col++) {
            float offsetX = 0.0F;
            float offsetY = 0.0F;
            // Only interior vertices move, so edges stay fixed; the offset is the neighbours'
            // height difference in grid units, so 0.4 left and -0.2 right shift sampling 0.6 of a
            // cell.
            if (col > 0 && col < columns && row > 0 && row < rows) {
               offsetX = grid[col - 1][row] - grid[col + 1][row];
               offsetY = grid[col][row - 1] - grid[col][row + 1];
            }

            vertices[idx + 2] = warpToScreenX(col + offsetX) - biasX;
            vertices[idx + 3] = warpToScreenY(row + offsetY) + biasY;
            idx += 4;
         }
      }

      mesh.setVertices(vertices);
   }

   // Two-buffer wave propagation with damping
   private static void simulateWaves() {
      for (int row = 0; row < rows + 1; row++) {
         for (int col = 0; col < columns + 1; col++) {
            if (col > 0 && col < columns && row > 0 && row < rows) {
               // Half the neighbour sum minus the height from two steps back, written over that
               // older value; the cap at 10 is only from above.
               float neighbors = (currentWave[col - 1][row] + currentWave[col + 1][row] + currentWave[col][row + 1] + currentWave[col][row - 1]) / 2.0F;
               previousWave[col][row] = neighbors - previousWave[col][row];
               if (previousWave[col][row] > 10.0F) {
                  previousWave[col][row] = 10.0F;
               }
            }

            // Borders, never otherwise written, only decay here; neighbours 1, 1, 0, 0 with old
            // height 0.2 give (1 - 0.2) * 0.86 = 0.688.
            previousWave[col][row] = previousWave[col][row] * 0.86F;
         }
      }
   }

   /**
    * The far column and row are not blended and stay zero, as neither step nor ripple makes them
    * nonzero in the source buffers.
    */
   private static void blendWaves(float t) {
      for (int row = 0; row < rows; row++) {
         for (int col = 0; col < columns; col++) {
            displayWave[col][row] = currentWave[col][row] * t + (1.0F - t) * previousWave[col][row];
         }
      }
   }

   /**
    * center is in grid units, truncated, and at most a 4 x 4 block around it is touched; center.z
    * also adds to the distance. The weight cos(distance * pi / 4) is 1 at the center, about 0.71
    * at distance 1 and 0 from 2 on. The dip goes into previousWave, which the next simulateWaves
    * subtracts, so it returns as a rise, capped at 10.
    */
   public static void applyRipple(Vector3 center) {
      float maxOffset = 60.0F;

      for (int row = Math.max(0, (int)center.y - 2); row < Math.min(rows, (int)center.y + 2); row++) {
         for (int col = Math.max(0, (int)center.x - 2); col < Math.min(columns, (int)center.x + 2); col++) {
            double distance = Math.sqrt(center.dst2(col, row, 0.0F));
            float falloff = (float)Math.cos(distance * 1.5707963267948966 / 2.0);
            float rippleStrength = Math.max(0.0F, falloff);
            float updated = previousWave[col][row];
            updated += rippleStrength * -maxOffset;
            if (updated < -maxOffset) {
               updated = -maxOffset;
            } else if (updated > maxOffset) {
               updated = maxOffset;
            }

            previousWave[col][row] = updated;
         }
      }
   }

   /**
    * Returns (w / vw) / max(w / vw, h / vh); for 1080 x 1920 against 480 x 800 the ratios are 2.25
    * and 2.4, giving 1080 / 1152 = 0.9375, while the height factor is 1.
    */
   private static float scaleFactorX(float w, float h, float vw, float vh) {
      float baseX = w / vw;
      float baseY = h / vh;
      float selectScale;
      if (baseX > baseY) {
         selectScale = baseX;
      } else {
         selectScale = baseY;
      }

      float target = selectScale * vw;
      return w / target;
   }

   private static float scaleFactorY(float w, float h, float vw, float vh) {
      float baseX = w / vw;
      float baseY = h / vh;
      float selectScale;
      if (baseX > baseY) {
         selectScale = baseX;
      } else {
         selectScale = baseY;
      }

      float target = selectScale * vh;
      return h / target;
   }

   private static enum ChannelColor {
      Red(1.0F, 0.0F, 0.0F),
      Green(0.0F, 1.0F, 0.0F),
      Blue(0.0F, 0.0F, 1.0F);

      private float r;
      private float g;
      private float b;

      private ChannelColor(float r, float g, float b) {
         this.r = r;
         this.g = g;
         this.b = b;
      }

      private float getRed() {
         return this.r;
      }

      private float getGreen() {
         return this.g;
      }

      private float getBlue() {
         return this.b;
      }
   }
}
