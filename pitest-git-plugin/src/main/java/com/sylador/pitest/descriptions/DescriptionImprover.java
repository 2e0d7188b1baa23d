/*
 * Rewrites PIT mutant descriptions for one class at a time. Mutants inside compiler-generated
 * lambda methods are renamed by ordinal and enclosing method, and the class's own internal-name
 * prefix is dropped. begin scans the class bytecode, collects the synthetic lambda methods, and
 * groups every lambda under the non-lambda method that creates it, directly or through other
 * lambdas. From that grouping it maps each lambda method name to a name such as "2nd lambda in
 * run". intercept then sends each mutant through the lambda rewrite and then the prefix removal.
 * Both fields are set by begin and read by intercept, so begin must run for a class before its
 * mutants are intercepted.
 */
package com.sylador.pitest.descriptions;

import static org.pitest.mutationtest.engine.Location.location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.Handle;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.pitest.bytecode.analysis.ClassTree;
import org.pitest.bytecode.analysis.MethodTree;
import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.build.InterceptorType;
import org.pitest.mutationtest.build.MutationInterceptor;
import org.pitest.mutationtest.engine.Location;
import org.pitest.mutationtest.engine.Mutater;
import org.pitest.mutationtest.engine.MutationDetails;

public class DescriptionImprover
        implements MutationInterceptor
{

    private Map<String, String> lambdaNameToCleanName;
    private Set<Location> lambdas;

    @Override
    public InterceptorType type()
    {
        // Cosmetic: intercept maps each mutant to exactly one mutant with a new description, so no
        // mutant is added or removed.
        return InterceptorType.MODIFY_COSMETIC;
    }

    @Override
    public void begin(ClassTree classTree)
    {
        // Lambdas must be collected first, because createCallTree reads this field to fold lambda
        // entries into their callers.
        lambdas = findLambdaMethods(classTree);
        Map<Location, List<Location>> locationCallTree = createCallTree(classTree);
        lambdaNameToCleanName = mapLambdasToCleanNames(locationCallTree);
    }

    @Override
    public Collection<MutationDetails> intercept(
            Collection<MutationDetails> collection,
            Mutater mutater)
    {
        // The lambda rewrite runs first because it looks for the full "Class::lambda$..." text;
        // stripping the class prefix first would leave nothing for it to match, so it would append
        // instead.
        return collection.stream()
                .map(this::improveLambdaDescriptions)
                .map(this::makeSelfReferencesLessVerbose)
                .collect(Collectors.toList());
    }

    @Override
    public void end()
    {

    }

    private MutationDetails improveLambdaDescriptions(MutationDetails mutationDetails)
    {
        // The lookup uses the mutant's full location, descriptor included, as findLambdaMethods
        // stored it.
        if (isLambda(mutationDetails.getId().getLocation()))
        {
            String method = mutationDetails.getMethod();

            String verboseName = mutationDetails.getClassName().asInternalName() + "::" + method;
            String improvedName = lambdaNameToCleanName.get(method);
            String existingDescription = mutationDetails.getDescription();

            String improved;
            // When the description names the lambda method, e.g. "com/x/A::lambda$run$0", that
            // text is replaced by the clean name; otherwise the clean name is appended after " in
            // ".
            if (existingDescription.contains(verboseName)) {
                improved = existingDescription.replace(verboseName, improvedName);
            }
            else
            {
                improved = existingDescription + " in "+ improvedName;
            }

            return mutationDetails.withDescription(improved);
        }
        return mutationDetails;
    }

    private MutationDetails makeSelfReferencesLessVerbose(MutationDetails mutationDetails)
    {
        // Internal names use slashes, e.g. "com/x/A::", so only references written in that form
        // are removed.
        String verboseName = mutationDetails.getClassName().asInternalName()  + "::";
        String description = mutationDetails.getDescription();
        if (description.contains(verboseName))
        {
            return mutationDetails.withDescription(description.replace(verboseName, ""));
        }
        else return mutationDetails;

    }

    private static Map<String, String> mapLambdasToCleanNames(Map<Location, List<Location>> locationCallTree)
    {
        HashMap<String,String> lambdaToBetterName = new HashMap<>();
        for (Map.Entry<Location, List<Location>> each : locationCallTree.entrySet())
        {
            // The lowest lambda number among this caller's lambdas becomes 1st; an empty list
            // gives an empty Optional, and the loop below then does nothing.
            Optional<Integer> firstLambdaNumber = each.getValue().stream()
                    .map(l -> l.getMethodName())
                    .map(DescriptionImprover::lambdaNumber)
                    .min(Integer::compareTo);

            for (Location lambda : each.getValue())
            {
                lambdaToBetterName.put(lambda.getMethodName(),
                        adjustLambdaName(lambda.getMethodName(), each.getKey(), firstLambdaNumber));
            }
        }
        return lambdaToBetterName;
    }

    private Map<Location, List<Location>> createCallTree(ClassTree classTree)
    {
        // Each method maps to the descriptor-less locations of this class's lambdas that its
        // invokedynamic instructions reference; lambda methods get entries too, and these are
        // folded away below.
        Map<Location, List<Location>> locationCallTree = classTree.methods().stream()
                .collect(Collectors.toMap(MethodTree::asLocation, m -> findSelfDefinedLambdasCalls(m, classTree.name())));

        //merge callers for chained lambdas
        for (Location each : lambdas)
        {
            // If an inner lambda is folded before its outer lambda, its list joins the outer
            // lambda's list and later moves on with it, so every nested lambda ends up under the
            // outer non-lambda method in either order.
            Location caller = findCaller(each, locationCallTree);
            List<Location> calls = locationCallTree.getOrDefault(caller, new ArrayList<>());
            calls.addAll(locationCallTree.get(each));
            locationCallTree.put(caller, calls);
            locationCallTree.remove(each);
        }
        return locationCallTree;
    }

    private Set<Location> findLambdaMethods(ClassTree classTree)
    {
        return classTree.methods().stream()
                .filter(MethodTree::isSynthetic)
                .filter(m -> m.rawNode().name.contains("lambda$"))
                .map(MethodTree::asLocation)
                .collect(Collectors.toSet());
    }

    private Location findCaller(Location lambda, Map<Location, List<Location>> locationCallTree)
    {
        for (Map.Entry<Location, List<Location>> each : locationCallTree.entrySet())
        {
            // Call-tree entries carry an empty descriptor, so the lambda's own descriptor is
            // dropped before comparing.
            Location lambdaWithoutDesc = location(lambda.getClassName(), lambda.getMethodName(), "");
            if (each.getValue().contains(lambdaWithoutDesc))
            {
                return each.getKey();
            }
        }
        // Reached when no remaining method lists the lambda, e.g. a lambda method that no
        // invokedynamic in the class references.
        throw new IllegalStateException("No caller for "+lambda);
    }

    private boolean isLambda(Location loc)
    {
        return this.lambdas.contains(loc);
    }

    private static String adjustLambdaName(String name, Location key, Optional<Integer> firstLambdaNumber)
    {
        int absoluteLambdaNumber = lambdaNumber(name);
        // Example: lambdas 3 and 4 under run give a minimum of 3, so lambda$run$4 becomes 4 - 3 +
        // 1 = 2.
        int relativeLambdaNumber = absoluteLambdaNumber - firstLambdaNumber.orElse(0) + 1;
        return niceLambdaName(relativeLambdaNumber, key.getMethodName());
    }
    private List<Location> findSelfDefinedLambdasCalls(MethodTree t, ClassName clazz)
    {
        return t.instructions().stream()
                .flatMap((node) -> selfDefinedLambdaCall(node, clazz))
                .collect(Collectors.toList());
    }

    private Stream<Location> selfDefinedLambdaCall(AbstractInsnNode node, ClassName clazz)
    {
        if (node instanceof InvokeDynamicInsnNode)
        {
            InvokeDynamicInsnNode invoke =  (InvokeDynamicInsnNode) node;
            // Only method handles in the bootstrap arguments that this class owns and whose names
            // contain lambda$ count; handles into other classes are skipped.
            return Arrays.stream(invoke.bsmArgs)
                    .filter(o -> o instanceof Handle)
                    .map(o -> (Handle)o)
                    .filter(h -> h.getOwner().equals(clazz.asInternalName()))
                    .filter(h -> h.getName().contains("lambda$"))
                    .map(h -> location(clazz, h.getName(), ""));
        }
        return Stream.empty();
    }

    private static String niceLambdaName(int relativeNumber, String parentMethod)
    {
        String numberString;
        // 11th, 12th and 13th take th like the teens; other numbers follow their last digit.
        switch (relativeNumber % 100 / 10 == 1 ? 0 : relativeNumber % 10)
        {
            case 1:
                // Reached for 1, 21 and 101, but not for 11 or 111, which the selector maps to 0.
                numberString = relativeNumber + "st";
                break;
            case 2:
                numberString = relativeNumber + "nd";
                break;
            case 3:
                numberString = relativeNumber + "rd";
                break;
            default:
                numberString = relativeNumber+"th";
        }
        // E.g. 2 and "run" give "2nd lambda in run".
        return numberString + " lambda in " + parentMethod;
    }

    private static int lambdaNumber(String name)
    {
        // Takes the digits after the last '$', e.g. lambda$run$4 gives 4; a non-numeric tail makes
        // parseInt throw NumberFormatException.
        int end = name.lastIndexOf('$');
        return Integer.parseInt(name.substring(end+1));
    }
}
