/*
 * Generates a C board header from a pin configuration model and writes it through the Xtext file
 * system access. doGenerate reloads the resource, picks an output folder, asks generatePinSettings
 * for the text, then refreshes the owning workspace project. generatePinSettings walks every
 * module twice. The first pass emits per-pin gpio_iopack defines with their _CFG register macros
 * from getIODefinitions; the second emits the init function body from gpio_set_pin_modes. Port,
 * pin and pad names come from regex parsing of the first configurable pin's reference name, and
 * the static pageWidth sets the column where continuation backslashes line up.
 */
package com.st.stellar.pinmap.gpiocfg.codeGenerator.runtime;

import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.st.stellar.pinmap.gpio.gpioDsl.ConfigurablePin;
import com.st.stellar.pinmap.gpio.gpioDsl.PinConfig;
import com.st.stellar.pinmap.gpioCfg.FieldInstance;
import com.st.stellar.pinmap.gpioCfg.IOFields;
import com.st.stellar.pinmap.gpioCfg.Module;
import com.st.stellar.pinmap.gpioCfg.PinConfiguration;
import com.st.stellar.pinmap.gpioCfg.PinSetting;
import com.st.stellar.pinmap.gpioCfg.PinSettings;
import com.st.stellar.pinmap.helpers.GpioCfgHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.generator.AbstractGenerator;
import org.eclipse.xtext.generator.IFileSystemAccess;
import org.eclipse.xtext.generator.IFileSystemAccess2;
import org.eclipse.xtext.generator.IGeneratorContext;
import org.eclipse.xtext.generator.JavaIoFileSystemAccess;
import org.eclipse.xtext.generator.OutputConfiguration;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.spiritconsorsium.xml.spiritmodel.Spirit.FieldType;
import org.spiritconsorsium.xml.spiritmodel.Spirit.RegisterType;

@SuppressWarnings("all")
public class GpioCfgCodeGenerator extends AbstractGenerator {
  /**
   * Supplies a fresh ResourceSet on each doGenerate call, so the input is reloaded there by URI
   * instead of being read from the resource passed in.
   */
  @Inject
  private Provider<ResourceSet> rsp;
  
  /**
   * Marked as an extension so its methods can be called as if they were members of the model
   * types; used here for isSupported, toIO and getFamilyDescription.
   */
  @Inject
  @Extension
  private GpioCfgHelper gpioCfgHelper;
  
  /**
   * Assigned only when the access is a JavaIoFileSystemAccess and the settings give no output
   * folder; otherwise it keeps whatever an earlier call left in it.
   */
  private OutputConfiguration outputCfg;
  
  /**
   * Target width for aligning the trailing backslash of multi-line _CFG macros; a line whose
   * content is already wider still gets at least one space before the backslash.
   */
  private static int pageWidth = 50;
  
  @Override
  public void doGenerate(final Resource resource, final IFileSystemAccess2 fsa, final IGeneratorContext context) {
    final ResourceSet resourceSet = this.rsp.get();
    // Loads the same URI into the new set with demand-load on; an empty resource yields no file
    // and no project refresh.
    final Resource loaded = resourceSet.getResource(resource.getURI(), true);
    boolean _isEmpty = loaded.getContents().isEmpty();
    if (_isEmpty) {
      return;
    }
    try {
      // The first root object must be a PinConfiguration; any other root fails the cast, which the
      // catch below reports to stderr instead of propagating.
      final PinConfiguration cfg = ((PinConfiguration) IterableExtensions.<EObject>head(loaded.getContents()));
      PinSettings _pinSetting = cfg.getPinSetting();
      // instanceof also rejects null, so a configuration without pin settings writes no header but
      // still refreshes the project.
      if ((_pinSetting instanceof PinSettings)) {
        final PinSettings pinSettings = cfg.getPinSetting();
        // Folder choice, in order: the model's own outputFolder, the GpioCfgCode output
        // configuration of a plain Java IO access, else src-gen. Each is prefixed with ../ and
        // ends with a slash, so outputFolder inc and settings name board_x give the path
        // ../inc/board_x.h.
        String outputFolder = "";
        String _outputFolder = pinSettings.getOutputFolder();
        boolean _tripleNotEquals = (_outputFolder != null);
        if (_tripleNotEquals) {
          String _outputFolder_1 = pinSettings.getOutputFolder();
          String _plus = ("../" + _outputFolder_1);
          outputFolder = (_plus + "/");
        } else {
          if ((fsa instanceof JavaIoFileSystemAccess)) {
            // Requires a GpioCfgCode output configuration to be registered on that access.
            this.outputCfg = ((JavaIoFileSystemAccess)fsa).getOutputConfigurations().get("GpioCfgCode");
            String _outputDirectory = this.outputCfg.getOutputDirectory();
            outputFolder = (_outputDirectory + "/");
            outputFolder = ("../" + outputFolder);
          } else {
            outputFolder = "./src-gen/";
            outputFolder = ("../" + outputFolder);
          }
        }
        String boardHeader = this.generatePinSettings(pinSettings);
        String _name = pinSettings.getName();
        String _plus_1 = (outputFolder + _name);
        String _plus_2 = (_plus_1 + ".h");
        fsa.generateFile(_plus_2, IFileSystemAccess.DEFAULT_OUTPUT, boardHeader);
      }
      // Runs only after the header was written; an exception above skips the refresh.
      GpioCfgCodeGenerator.updateExplorer(cfg);
    } catch (final Throwable _t) {
      // Exceptions, checked or runtime, are printed and swallowed so the build continues; Errors
      // and other Throwables are rethrown unchanged through sneakyThrow.
      if (_t instanceof Exception) {
        final Exception e = (Exception)_t;
        e.printStackTrace(System.err);
      } else {
        throw Exceptions.sneakyThrow(_t);
      }
    }
  }
  
  /**
   * Bundle identifier used to look up the plugin name and version stamped into the header.
   */
  private static String PINMAPCFG_BUNDLE_ID = "com.st.stellar.pinmap.gpiocfg";
  
  /**
   * Inside a running OSGi platform the version comes from the installed bundle, which must be
   * resolvable under PINMAPCFG_BUNDLE_ID; in standalone runs it falls back to the helper's
   * GPIOCFG_VERSION constant.
   */
  public static String getVersion() {
    String _xblockexpression = null;
    {
      String result = null;
      boolean _isRunning = Platform.isRunning();
      if (_isRunning) {
        result = Platform.getBundle(GpioCfgCodeGenerator.PINMAPCFG_BUNDLE_ID).getVersion().toString();
      } else {
        result = GpioCfgHelper.GPIOCFG_VERSION;
      }
      _xblockexpression = result;
    }
    return _xblockexpression;
  }
  
  /**
   * Same platform check as getVersion; outside the platform the bundle ID string itself serves as
   * the name.
   */
  public static String getPluginName() {
    String _xblockexpression = null;
    {
      String result = null;
      boolean _isRunning = Platform.isRunning();
      if (_isRunning) {
        result = Platform.getBundle(GpioCfgCodeGenerator.PINMAPCFG_BUNDLE_ID).getSymbolicName();
      } else {
        result = GpioCfgCodeGenerator.PINMAPCFG_BUNDLE_ID;
      }
      _xblockexpression = result;
    }
    return _xblockexpression;
  }
  
  /**
   * Builds the whole header as one string in a fixed order. It starts with the license banner
   * stamped with plugin name and version, then the Doxygen group block, include guard, includes,
   * family description box and board define. Per-module pin defines follow, then the empty
   * standard section banners, the inline init function and the closing guard and group marker. A
   * settings name of board_x yields file board_x.h, guard _BOARD_X_H_ and function board_x_init.
   */
  public String generatePinSettings(final PinSettings pinSettings) {
    String _xblockexpression = null;
    {
      final StringConcatenation builder = new StringConcatenation();
      builder.append("/****************************************************************************");
      builder.newLine();
      builder.append("*");
      builder.newLine();
      builder.append("* Copyright (c) 2022-2026 Example Vendor - All Rights Reserved");
      builder.newLine();
      builder.append("*");
      builder.newLine();
      builder.append("* License terms: Example Vendor Proprietary in accordance with licensing");
      builder.newLine();
      builder.append("* terms SLA0098 at www.vendor.example.");
      builder.newLine();
      builder.append("*");
      builder.newLine();
      builder.append("* THIS SOFTWARE IS DISTRIBUTED \"AS IS,\" AND ALL WARRANTIES ARE DISCLAIMED,");
      builder.newLine();
      builder.append("* INCLUDING MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE.");
      builder.newLine();
      builder.append("*");
      builder.newLine();
      builder.append("* PLEASE NOTE THAT THIS FILE IS GENERATED FROM A CONFIGURATION FILE,");
      builder.newLine();
      builder.append("* USING ");
      String _pluginName = GpioCfgCodeGenerator.getPluginName();
      builder.append(_pluginName);
      builder.append(", Version ");
      String _version = GpioCfgCodeGenerator.getVersion();
      builder.append(_version);
      builder.newLineIfNotEmpty();
      builder.append("* MODIFYING IT IMPLIES POTENTIAL LOSS OF YOUR MODIFICATIONS.");
      builder.newLine();
      builder.append("*");
      builder.newLine();
      builder.append("*****************************************************************************/");
      builder.newLine();
      builder.append("/**");
      builder.newLine();
      builder.append(" ");
      builder.append("* @file    ");
      String _name = pinSettings.getName();
      // The second argument of append is the indentation StringConcatenation puts before each
      // further line of a multi-line value, keeping such a value aligned inside the comment block.
      builder.append(_name, " ");
      builder.append(".h");
      builder.newLineIfNotEmpty();
      builder.append(" ");
      builder.append("* @brief   SR5E1-");
      // The brief line and the board define both use the board the helper finds for these
      // settings, upper-cased with Locale.US so the result does not depend on the default locale,
      // for example a Turkish dotless i.
      String _upperCase = GpioCfgHelper.getBoard(pinSettings).getName().toUpperCase(Locale.US);
      builder.append(_upperCase, " ");
      builder.append(" board header file.");
      builder.newLineIfNotEmpty();
      builder.append(" ");
      builder.append("*");
      builder.newLine();
      builder.append(" ");
      builder.append("* @addtogroup PLATFORM");
      builder.newLine();
      builder.append(" ");
      builder.append("* @addtogroup BOARD");
      builder.newLine();
      builder.append(" ");
      builder.append("* @ingroup PLATFORM");
      builder.newLine();
      builder.append(" ");
      builder.append("* @addtogroup ");
      String _upperCase_1 = pinSettings.getName().toUpperCase(Locale.US);
      builder.append(_upperCase_1, " ");
      builder.newLineIfNotEmpty();
      builder.append(" ");
      builder.append("* @ingroup BOARD");
      builder.newLine();
      builder.append(" ");
      builder.append("* @{");
      builder.newLine();
      builder.append(" ");
      builder.append("*/");
      builder.newLine();
      builder.newLine();
      // Include guard built from the settings name; it must match the closing #endif comment
      // written near the end of the method.
      builder.append("#ifndef _");
      String _upperCase_2 = pinSettings.getName().toUpperCase(Locale.US);
      builder.append(_upperCase_2);
      builder.append("_H_");
      builder.newLineIfNotEmpty();
      builder.append("#define _");
      String _upperCase_3 = pinSettings.getName().toUpperCase(Locale.US);
      builder.append(_upperCase_3);
      builder.append("_H_");
      builder.newLineIfNotEmpty();
      builder.newLine();
      builder.append("#include <gpio.h>");
      builder.newLine();
      builder.append("#include <platform.h>");
      builder.newLine();
      builder.append("#include <typedefs.h>");
      builder.newLine();
      builder.newLine();
      // An empty family description yields an empty string, leaving only blank lines at this spot.
      final String familyComment = this.getFamilyDescriptionComment(pinSettings);
      builder.append(familyComment);
      builder.newLineIfNotEmpty();
      builder.newLine();
      builder.append("/*===========================================================================*/");
      builder.newLine();
      builder.append("/* Module constants.                                                         */");
      builder.newLine();
      builder.append("/*===========================================================================*/");
      builder.newLine();
      builder.newLine();
      // Defines the upper-cased board name as 1 with a tab between them, so a board named evb
      // gives #define EVB, a tab, and 1.
      builder.append("#define ");
      String _upperCase_4 = GpioCfgHelper.getBoard(pinSettings).getName().toUpperCase(Locale.US);
      builder.append(_upperCase_4);
      builder.append("\t1");
      builder.newLineIfNotEmpty();
      builder.newLine();
      // Modules and their pins are written in model order; the init function below walks the same
      // list again, so both sections list the pins in the same order.
      EList<Module> _allModules = GpioCfgHelper.getAllModules(pinSettings);
      for (final Module m : _allModules) {
        {
          String _comment = m.getComment();
          boolean _tripleEquals = (_comment == null);
          // Without a module comment a one-line banner with the module name is written; with one,
          // the text is wrapped in a block comment whose extra lines are indented by a space.
          if (_tripleEquals) {
            builder.append("/*--------------------- ");
            String _name_1 = m.getName().getName();
            builder.append(_name_1);
            builder.append(" pins definitions ---------------------*/");
            builder.newLineIfNotEmpty();
          } else {
            builder.append("/*");
            builder.newLine();
            builder.append(" ");
            builder.append("* ");
            String _comment_1 = m.getComment();
            builder.append(_comment_1, " ");
            builder.newLineIfNotEmpty();
            builder.append(" ");
            builder.append("*/");
            builder.newLine();
          }
          EList<PinSetting> _pins = m.getPins();
          for (final PinSetting ps : _pins) {
            {
              final int spaces = (((GpioCfgCodeGenerator.pageWidth - 
                this.toUpper(ps).length()) - 
                "#define ".length()) - 1);
              builder.newLineIfNotEmpty();
              // Each pin gets a define packing port and pin, so a pad named P2_5 on pin LED1 gives
              // #define LED1 gpio_iopack(GPIO_PORT_C, GPIO_PIN_5), with getPadName's result as
              // trailing comment.
              builder.append("#define ");
              String _upper = this.toUpper(ps);
              builder.append(_upper);
              builder.append(" gpio_iopack(");
              String _portName = this.getPortName(ps);
              builder.append(_portName);
              builder.append(", ");
              String _pad = this.getPad(ps);
              builder.append(_pad);
              builder.append(") /* ");
              String _padName = this.getPadName(ps);
              builder.append(_padName);
              builder.append(" */");
              builder.newLineIfNotEmpty();
              // Followed by the LED1_CFG macro, or by a single comment line when the pin has no IO
              // fields or none of its fields passes isSupported.
              String _iODefinitions = this.getIODefinitions(ps);
              builder.append(_iODefinitions);
              builder.newLineIfNotEmpty();
              builder.newLine();
            }
          }
          builder.newLine();
        }
      }
      builder.newLine();
      builder.append("/*===========================================================================*/");
      builder.newLine();
      builder.append("/* Module pre-compile time settings.                                         */");
      builder.newLine();
      builder.append("/*===========================================================================*/");
      builder.newLine();
      builder.newLine();
      builder.append("/*===========================================================================*/");
      builder.newLine();
      builder.append("/* Derived constants and error checks.                                       */");
      builder.newLine();
      builder.append("/*===========================================================================*/");
      builder.newLine();
      builder.newLine();
      builder.append("/*===========================================================================*/");
      builder.newLine();
      builder.append("/* Module data structures and types.                                         */");
      builder.newLine();
      builder.append("/*===========================================================================*/");
      builder.newLine();
      builder.newLine();
      builder.append("/*===========================================================================*/");
      builder.newLine();
      builder.append("/* Module macros.                                                            */");
      builder.newLine();
      builder.append("/*===========================================================================*/");
      builder.newLine();
      builder.newLine();
      builder.append("/*===========================================================================*/");
      builder.newLine();
      builder.append("/* External declarations.                                                    */");
      builder.newLine();
      builder.append("/*===========================================================================*/");
      builder.newLine();
      builder.newLine();
      builder.append("#if !defined(_FROM_ASM_)");
      builder.newLine();
      builder.append("#ifdef __cplusplus");
      builder.newLine();
      // The C++ linkage block holds no declarations; only its opening and closing are emitted.
      builder.append("extern \"C\" {");
      builder.newLine();
      builder.append("#endif");
      builder.newLine();
      builder.newLine();
      builder.append("#ifdef __cplusplus");
      builder.newLine();
      builder.append("}");
      builder.newLine();
      builder.append("#endif");
      builder.newLine();
      builder.append("#endif /* _FROM_ASM_ */");
      builder.newLine();
      builder.newLine();
      builder.append("/*===========================================================================*/");
      builder.newLine();
      builder.append("/* Module inline functions.                                                  */");
      builder.newLine();
      builder.append("/*===========================================================================*/");
      builder.newLine();
      builder.newLine();
      builder.newLine();
      // The init function is named after the settings, for example "board_x_init". It calls
      // gpio_set_pin_mode once for each pin that has a NAME_CFG macro, grouped by module.
      builder.append("__STATIC_INLINE void ");
      String _name_2 = pinSettings.getName();
      builder.append(_name_2);
      builder.append("_init(void) {");
      builder.newLineIfNotEmpty();
      builder.append("\t");
      builder.newLine();
      // Each module contributes its gpio_set_pin_modes block plus a blank line, even when that
      // block is empty.
      EList<Module> _allModules_1 = GpioCfgHelper.getAllModules(pinSettings);
      for (final Module mod : _allModules_1) {
        {
          String _gpio_set_pin_modes = this.gpio_set_pin_modes(mod);
          builder.append(_gpio_set_pin_modes);
          builder.newLineIfNotEmpty();
          builder.newLine();
        }
      }
      builder.append("}");
      builder.newLine();
      builder.newLine();
      builder.append("/*===========================================================================*/");
      builder.newLine();
      builder.append("/* Module late inclusions.                                                   */");
      builder.newLine();
      builder.append("/*===========================================================================*/");
      builder.newLine();
      builder.newLine();
      // Closes the include guard opened at the top with the same upper-cased settings name.
      builder.append("#endif /* _");
      String _upperCase_5 = pinSettings.getName().toUpperCase(Locale.US);
      builder.append(_upperCase_5);
      builder.append("_H_ */");
      builder.newLineIfNotEmpty();
      builder.newLine();
      builder.append("/** @} */");
      builder.newLine();
      builder.newLine();
      _xblockexpression = builder.toString();
    }
    return _xblockexpression;
  }
  
  /**
   * Returns the init-function lines for one module. These are a tab-indented comment with the
   * module name, then one gpio_set_pin_mode call per qualifying pin in model order. A module with
   * no qualifying pin yields an empty string.
   */
  public String gpio_set_pin_modes(final Module module) {
    String _xblockexpression = null;
    {
      String res = "";
      final StringConcatenation commentBuilder = new StringConcatenation();
      commentBuilder.append("\t");
      commentBuilder.append("/* ");
      String _name = module.getName().getName();
      commentBuilder.append(_name, "\t");
      commentBuilder.append(" */");
      commentBuilder.newLineIfNotEmpty();
      final String comment = commentBuilder.toString();
      // Makes the module heading appear at most once, and only when at least one call follows it.
      boolean modeCommentDisplayed = false;
      EList<PinSetting> _pins = module.getPins();
      for (final PinSetting ps : _pins) {
        IOFields _ioFields = ps.getIoFields();
        // A pin qualifies when it has IO fields and at least one field's containing register,
        // reached through eContainer and cast to RegisterType, passes isSupported;
        // getIODefinitions applies the same test to each field.
        boolean _hasSupportedField = ((_ioFields != null) && IterableExtensions.<FieldInstance>exists(_ioFields.getReg(),
          (FieldInstance fi) -> this.gpioCfgHelper.isSupported(((RegisterType) fi.getAttr().eContainer()))));
        if (_hasSupportedField) {
          // the module comment is emitted once, before the first configured pin
          if ((!modeCommentDisplayed)) {
            modeCommentDisplayed = true;
            res = (res + comment);
          }
          // The emitted call names the macro NAME_CFG. It must stay spelled the same as the
          // #define built in getIODefinitions, which is only written when a field's register passes
          // isSupported. Other pins emit nothing here, and a module with no such pins returns an
          // empty string.
          final StringConcatenation builder = new StringConcatenation();
          // For pin LED1 this yields a tab, then gpio_set_pin_mode(LED1, LED1_CFG); and a line
          // break.
          builder.append("\t");
          builder.append("gpio_set_pin_mode(");
          String _upper = this.toUpper(ps);
          builder.append(_upper, "\t");
          builder.append(", ");
          String _upper_1 = this.toUpper(ps);
          builder.append(_upper_1, "\t");
          builder.append("_CFG);");
          builder.newLineIfNotEmpty();
          final String ioMode = builder.toString();
          res = (res + ioMode);
        }
      }
      _xblockexpression = res;
    }
    return _xblockexpression;
  }
  
  /**
   * Every generated macro name derives from this, so the pin define, its _CFG macro and the init
   * call stay spelled alike; Locale.US keeps the casing independent of the default locale.
   */
  public String toUpper(final PinSetting ps) {
    return ps.getName().toUpperCase(Locale.US);
  }
  
  /**
   * Produces the NAME_CFG macro that ORs together the IO values of the pin's supported register
   * fields, one value per line with backslash continuations. When the pin has no IO fields, or
   * none passes isSupported, a one-line C comment is returned instead.
   */
  public String getIODefinitions(final PinSetting ps) {
    String _xblockexpression = null;
    {
      String ioDef = "";
      final ArrayList<FieldInstance> instances = CollectionLiterals.<FieldInstance>newArrayList();
      IOFields _ioFields = ps.getIoFields();
      boolean _tripleEquals = (_ioFields == null);
      // Early return: without IO fields there is no macro, and gpio_set_pin_modes emits no call
      // for this pin either.
      if (_tripleEquals) {
        final StringConcatenation builder = new StringConcatenation();
        builder.append("/* No IO definition for ");
        String _upper = this.toUpper(ps);
        builder.append(_upper);
        builder.append(" */");
        return builder.toString();
      }
      EList<FieldInstance> _reg = ps.getIoFields().getReg();
      // Keeps only fields whose containing register passes isSupported, preserving model order;
      // the rest are dropped without output.
      for (final FieldInstance fi : _reg) {
        {
          final FieldType field = fi.getAttr();
          EObject _eContainer = field.eContainer();
          final RegisterType r = ((RegisterType) _eContainer);
          boolean _isSupported = this.gpioCfgHelper.isSupported(r);
          if (_isSupported) {
            instances.add(fi);
          }
        }
      }
      int _size = instances.size();
      boolean _greaterThan = (_size > 0);
      if (_greaterThan) {
        // Padding for the macro's first line: pin LED1 (4 characters) gives 50 - 4 - 8 - 2 = 36
        // spaces after LED1_CFG before the backslash; names of 40 or more characters get none.
        final int spaces = Math.max(0, (((GpioCfgCodeGenerator.pageWidth - 
          this.toUpper(ps).length()) - 
          "#define ".length()) - 2));
        int index = 1;
        final ArrayList<String> lines = CollectionLiterals.<String>newArrayList();
        int _size_1 = instances.size();
        boolean _greaterThan_1 = (_size_1 > 0);
        if (_greaterThan_1) {
          final StringConcatenation builder_1 = new StringConcatenation();
          builder_1.append("#define ");
          String _upper_1 = this.toUpper(ps);
          builder_1.append(_upper_1);
          builder_1.append("_CFG");
          String _repeat = " ".repeat(spaces);
          builder_1.append(_repeat);
          builder_1.append("\\");
          lines.add(builder_1.toString());
        }
        String line = "";
        int _size_2 = instances.size();
        boolean _equals = (_size_2 == 1);
        // One field: the value is wrapped in parentheses with no continuation, padded toward
        // pageWidth - 1 counting the tab as one character, with at least one space.
        if (_equals) {
          String _iO = this.gpioCfgHelper.toIO(instances.get(0));
          String _plus = ("\t(" + _iO);
          String _plus_1 = (_plus + ")");
          line = _plus_1;
          line = (line + " ".repeat(Math.max((GpioCfgCodeGenerator.pageWidth - line.length()) - 1, 
            1)));
          lines.add(line);
        } else {
          // Several fields: the first line opens the parenthesis, middle lines put a space in its
          // place, every line but the last ends with a bar and a backslash, and the last line
          // closes the parenthesis without padding. Fields A, B and C give (A |, then B |, then C)
          // on three lines.
          for (final FieldInstance fi_1 : instances) {
            {
              if ((index == 1)) {
                String _iO_1 = this.gpioCfgHelper.toIO(fi_1);
                String _plus_2 = ("\t(" + _iO_1);
                String _plus_3 = (_plus_2 + " |");
                line = _plus_3;
                // Example: a 10-character toIO value makes the tab, parenthesis, value, space and
                // bar 14 characters long, so 50 - 14 - 1 = 35 spaces precede the backslash.
                line = (line + " ".repeat(Math.max((GpioCfgCodeGenerator.pageWidth - line.length()) - 1, 
                  1)));
                line = (line + "\\");
              } else {
                int _size_3 = instances.size();
                boolean _equals_1 = (index == _size_3);
                if (_equals_1) {
                  String _iO_2 = this.gpioCfgHelper.toIO(fi_1);
                  String _plus_4 = ("\t " + _iO_2);
                  String _plus_5 = (_plus_4 + ")");
                  line = _plus_5;
                } else {
                  String _iO_3 = this.gpioCfgHelper.toIO(fi_1);
                  String _plus_6 = ("\t " + _iO_3);
                  String _plus_7 = (_plus_6 + " |");
                  line = _plus_7;
                  line = (line + " ".repeat(Math.max((GpioCfgCodeGenerator.pageWidth - line.length()) - 1, 
                    1)));
                  line = (line + "\\");
                }
              }
              lines.add(line);
              index = (index + 1);
            }
          }
        }
        final StringConcatenation builder_2 = new StringConcatenation();
        // Collected lines are written in the order gathered, the #define line first and the
        // closing value last.
        for (final String l : lines) {
          builder_2.newLineIfNotEmpty();
          builder_2.append(l);
          builder_2.newLineIfNotEmpty();
          builder_2.append("\t\t\t");
        }
        ioDef = builder_2.toString();
      } else {
        // Reached when the pin has IO fields but none of them passes isSupported.
        final StringConcatenation builder_3 = new StringConcatenation();
        builder_3.append("/* No register instances for ");
        String _upper_2 = this.toUpper(ps);
        builder_3.append(_upper_2);
        builder_3.append(" */");
        ioDef = builder_3.toString();
      }
      _xblockexpression = ioDef;
    }
    return _xblockexpression;
  }
  
  /**
   * Turns a letter-style pad name into bracket form: P, one or more non-digits, then digits, so
   * PA12 gives PA[12]. Names without that shape, such as P2_5, fall back to the pad's label.
   */
  public String getPadName(final PinSetting setting) {
    final EList<PinConfig> configurations = setting.getPin().getPinConfigurations();
    // Uses the first ConfigurablePin among the pin's configurations; at least one must exist for
    // index 0 to be read.
    final ConfigurablePin pin = ((ConfigurablePin[]) Conversions.unwrapArray(Iterables.<ConfigurablePin>filter(configurations, 
      ConfigurablePin.class), ConfigurablePin.class))[0];
    final Pattern padPattern = Pattern.compile("P([^\\d]+)(\\d+)");
    final Matcher m = padPattern.matcher(pin.getRef().getName());
    boolean _find = m.find();
    if (_find) {
      String _group = m.group(1);
      String _plus = ("P" + _group);
      String _plus_1 = (_plus + "[");
      String _group_1 = m.group(2);
      String _plus_2 = (_plus_1 + _group_1);
      return (_plus_2 + "]");
    }
    return pin.getRef().getLabel();
  }
  
  /**
   * Reads the pin number from a numeric pad name, so P2_5 gives GPIO_PIN_5. Other names, such as
   * PA12, come back unchanged and appear as is in the gpio_iopack call.
   */
  public String getPad(final PinSetting setting) {
    final EList<PinConfig> configurations = setting.getPin().getPinConfigurations();
    final ConfigurablePin pin = ((ConfigurablePin[]) Conversions.unwrapArray(Iterables.<ConfigurablePin>filter(configurations, 
      ConfigurablePin.class), ConfigurablePin.class))[0];
    // find matches anywhere in the name, so text before or after the P<digits>_<digits> part is
    // ignored.
    final Pattern padPattern = Pattern.compile("P([\\d]+)_(\\d+)");
    final Matcher m = padPattern.matcher(pin.getRef().getName());
    boolean _find = m.find();
    if (_find) {
      String _group = m.group(2);
      return ("GPIO_PIN_" + _group);
    }
    return pin.getRef().getName();
  }
  
  /**
   * Port names, indexed by the numeric port part of a pad name.
   */
  private final List<String> ports = Collections.<String>unmodifiableList(CollectionLiterals.<String>newArrayList("GPIO_PORT_A", "GPIO_PORT_B", "GPIO_PORT_C", "GPIO_PORT_D", "GPIO_PORT_E", "GPIO_PORT_F", "GPIO_PORT_G", "GPIO_PORT_H", "GPIO_PORT_I", "GPIO_PORT_J", "GPIO_PORT_K", "GPIO_PORT_L", "GPIO_PORT_M", "GPIO_PORT_N", "GPIO_PORT_Q", "GPIO_PORT_R", "GPIO_PORT_S", "GPIO_PORT_T", "GPIO_PORT_V", "GPIO_PORT_W", "GPIO_PORT_X", "GPIO_PORT_Y"));
  
  /**
   * Maps the numeric port part to a name through ports: P2_5 gives index 2 and GPIO_PORT_C, while
   * P14_0 gives GPIO_PORT_Q, since the 22 names run from A to Y without O, P and U. The port
   * number must be below 22 for the lookup to succeed; non-matching names come back unchanged.
   */
  public String getPortName(final PinSetting setting) {
    final EList<PinConfig> configurations = setting.getPin().getPinConfigurations();
    final ConfigurablePin pin = ((ConfigurablePin[]) Conversions.unwrapArray(Iterables.<ConfigurablePin>filter(configurations, 
      ConfigurablePin.class), ConfigurablePin.class))[0];
    final Pattern padPattern = Pattern.compile("P([\\d]+)_(\\d+)");
    final Matcher m = padPattern.matcher(pin.getRef().getName());
    boolean _find = m.find();
    if (_find) {
      // parseInt accepts leading zeros, so P02_1 also maps to GPIO_PORT_C.
      final int index = Integer.parseInt(m.group(1));
      return this.ports.get(index);
    }
    return pin.getRef().getName();
  }
  
  /**
   * Boxes the helper's family description into a C comment: an opening banner, one line per
   * description line and a closing banner. Each trimmed line is padded to 73 characters, so with
   * the three-character opening and closing marks it spans 79 columns; longer lines get no padding
   * and run past that width. An empty description returns an empty string.
   */
  public String getFamilyDescriptionComment(final PinSettings ps) {
    String _xblockexpression = null;
    {
      final StringBuffer sb = new StringBuffer();
      String _familyDescription = this.gpioCfgHelper.getFamilyDescription(ps);
      final int compLength = 73;
      final int length = _familyDescription.length();
      boolean _greaterThan = (length > 0);
      if (_greaterThan) {
        sb.append("/*===========================================================================*/\n");
        final String[] lines = _familyDescription.split("\n");
        for (final String line : lines) {
          {
            // Splitting happens on the line feed only; trim also removes a trailing carriage
            // return left by Windows line ends.
            final String l = line.trim().replaceAll("\n", "");
            String s = null;
            int _length = l.length();
            boolean _greaterThan_1 = (_length > compLength);
            if (_greaterThan_1) {
              s = "";
            } else {
              s = " ".repeat((compLength - l.length()));
            }
            String _plus = ("/* " + l);
            String _plus_1 = (_plus + s);
            String _plus_2 = (_plus_1 + " */\n");
            sb.append(_plus_2);
          }
        }
        sb.append("/*===========================================================================*/\n");
      }
      _xblockexpression = sb.toString();
    }
    return _xblockexpression;
  }
  
  /**
   * Resolves the workspace project holding the model's resource. Only platform resource URIs
   * qualify: for platform:/resource/demo/cfg/pins.cfg the segments are resource, demo, cfg and
   * pins.cfg, so segment 1 names the project. Other URIs, as in standalone runs, return null.
   */
  public static IProject getProject(final EObject model) {
    IProject _xblockexpression = null;
    {
      IProject project = null;
      final URI uri = model.eResource().getURI();
      boolean _isPlatformResource = uri.isPlatformResource();
      boolean _not = (!_isPlatformResource);
      if (_not) {
        return null;
      }
      final String projectName = uri.segmentsList().get(1).toString();
      IWorkspace _workspace = ResourcesPlugin.getWorkspace();
      IWorkspaceRoot _root = _workspace.getRoot();
      IProject _project = _root.getProject(projectName);
      project = _project;
      _xblockexpression = project;
    }
    return _xblockexpression;
  }
  
  /**
   * Refreshes the whole project tree so newly generated files show up in the workspace; does
   * nothing when getProject returns null.
   */
  public static void updateExplorer(final EObject model) {
    final IProject project = GpioCfgCodeGenerator.getProject(model);
    if ((project != null)) {
      try {
        final IProgressMonitor monitor = new NullProgressMonitor();
        project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
      } catch (final Throwable _t) {
        // A CoreException from the refresh is printed and ignored; other Throwables are rethrown
        // through sneakyThrow.
        if (_t instanceof CoreException) {
          final CoreException e = (CoreException)_t;
          e.printStackTrace();
        } else {
          throw Exceptions.sneakyThrow(_t);
        }
      }
    }
  }
}
