/*
 * Assembles GLSL fragment source from fixed strings: each addFeature call appends a uniform
 * declaration and a body line, and buildSource places them between an external-texture header, the
 * first sample into texFragBase, and the final gl_FragColor write. The vertex source is fixed,
 * passing texture coordinates through and transforming the position by u_projTrans.
 */
package com.jalnofen.foggytrees;

public final class ShaderBuilder {
   public final String vertexShaderSource = "attribute vec4 a_position;\n"
      + "attribute vec2 a_texCoord0;\n"
      + "\n"
      + "varying vec2 v_texCoord;\n"
      + "\n"
      + "uniform mat4 u_projTrans;\n"
      + "\n"
      + "void main(){\n"
      + "   v_texCoord = a_texCoord0;\n"
      + "   gl_Position = u_projTrans * a_position;\n"
      + "}";
   public final String fragmentHeaderSource = "#ifdef GL_ES\nprecision mediump float;\n#endif\nvarying vec2 v_texCoord;\nuniform sampler2D u_texture0;\n";
   public final String externalFragmentHeader = "#ifdef GL_ES\nprecision mediump float;\n#endif\n#extension GL_OES_EGL_image_external : require\nvarying vec2 v_texCoord;\nuniform samplerExternalOES u_texture0;\n";
   public final String fragmentMainStart = "void main(){\nvec4 texFrag0 = texture2D(u_texture0, v_texCoord);\nvec4 texFragBase = texFrag0;\n";
   public final String blendUniforms = "uniform sampler2D u_texture1;\nuniform float u_alpha;\n";
   public final String blendBody = "vec4 texFrag1 = texture2D(u_texture1, v_texCoord);\ntexFragBase = mix(texFrag0,texFrag1,u_alpha);\n";
   public final String matrixUniform = "uniform mat4 u_mat4;\n";
   public final String matrixBody = "texFragBase *= u_mat4;\n";
   public final String lightUniform = "uniform float u_light;\n";
   public final String lightBody = "texFragBase *= vec4(u_light,u_light,u_light,1.0);\n";
   public String extraUniforms = "";
   public String extraBody = "";

   ShaderBuilder() {
   }

   /**
    * Body lines run in call order; slide sets texFragBase from texFrag0 and texFrag1 directly, so
    * a color or brightness step added before it is discarded. Adding one feature twice declares
    * its uniform twice, which GLSL rejects.
    */
   public void addFeature(ShaderBuilder.ShaderFeature featureToAdd) {
      switch (featureToAdd) {
         case slide:
            this.extraUniforms = this.extraUniforms + blendUniforms;
            this.extraBody = this.extraBody + blendBody;
            break;
         case color:
            this.extraUniforms = this.extraUniforms + matrixUniform;
            this.extraBody = this.extraBody + matrixBody;
            break;
         case brightness:
            this.extraUniforms = this.extraUniforms + lightUniform;
            this.extraBody = this.extraBody + lightBody;
      }
   }

   /**
    * Each call rebuilds the string from the accumulated parts, which only grow between calls.
    */
   public String buildSource() {
      return externalFragmentHeader
         + this.extraUniforms
         + fragmentMainStart
         + this.extraBody
         + "gl_FragColor = texFragBase;}";
   }

   public static enum ShaderFeature {
      slide,
      color,
      brightness;
   }
}
